/*
 * Plain holder for user profile values: unit, gender and age as ints, height and weight as floats,
 * all zero until set.
 */
package com.example.blesdk.bean.function;

/**
 * 用户信息：单位、性别(1 为男)、年龄、身高、体重
 */
public class PersonBean {
    private int measureUnit;
    private int gender;
    private int age;
    private float height;
    private float weight;

    /**
     * A fresh instance prints PersonBean{measureUnit=0, gender=0, age=0, height=0.0, weight=0.0};
     * the floats print with a decimal point.
     */
    @Override
    public String toString() {
        return "PersonBean{" +
                "measureUnit=" + measureUnit +
                ", gender=" + gender +
                ", age=" + age +
                ", height=" + height +
                ", weight=" + weight +
                '}';
    }

    public int getMeasureUnit() {
        return measureUnit;
    }

    public void setMeasureUnit(int measureUnit) {
        this.measureUnit = measureUnit;
    }

    public int getGender() {
        return gender;
    }

    /**
     * Stored as given with no check; only the class comment gives meaning to the value 1.
     */
    public void setGender(int gender) {
        this.gender = gender;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public float getWeight() {
        return weight;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }
}
