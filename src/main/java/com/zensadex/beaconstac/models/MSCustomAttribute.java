package com.zensadex.beaconstac.models;

/**
 * A class that hold a custom attribute's values as shown on the rule edit page in the dashboard.
 */
public class MSCustomAttribute {

    /**
     * Operator constants reuse the values 1 to 5 across groups, so an operator only has meaning
     * together with the attribute type: 1 is LESS_THAN, MATCHES or BEFORE depending on that type.
     */
    public static final int CUSTOM_ATTRIBUTE_NUMERIC = 1;
    public static final int CUSTOM_ATTRIBUTE_TIME = 2;
    public static final int CUSTOM_ATTRIBUTE_STRING = 3;
    // operators can be used with all most all kinds of attributes
    public static final int LESS_THAN = 1;
    public static final int LESS_THAN_EQUAL_TO = 2;
    public static final int GREATER_THAN = 3;
    public static final int GREATER_THAN_EQUAL_TO = 4;
    public static final int EQUAL_TO = 5;
    // operators can be used with only String types
    public static final int MATCHES = 1;
    public static final int NOT_MATCHES = 2;
    public static final int CONTAINS = 3;
    public static final int NOT_CONTAINS = 4;
    // operators can be used with time types
    public static final int BEFORE = 1;
    public static final int AFTER = 2;

    private String name;
    private String value;
    private int operator;
    private int operand;
    private int attributeType;

    /**
     * @param name name of the attribute
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return Name of the attribute
     */
    public String getName() {
        return name;
    }

    /**
     * @param value value of the attribute
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * @return value of the attribute
     */
    public String getValue() {
        return value;
    }

    public void setOperator(int operator) {
        this.operator = operator;
    }

    public int getOperator() {
        return operator;
    }

    public void setOperand(int operand) {
        this.operand = operand;
    }

    public int getOperand() {
        return this.operand;
    }

    public void setAttributeType(int attributeType) {
        this.attributeType = attributeType;
    }

    public int getAttributeType() {
        return this.attributeType;
    }
}
