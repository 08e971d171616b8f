/*
 * Holds one instruction: an operation name and three untyped argument slots, each readable raw or
 * through a typed getter.
 */
package com.github.quarivio.mytools.coderuntime.entity;

public class Code {
    private String op;
    private Object arg1;
    private Object arg2;
    private Object arg3;

    public String getOp() {
        return op;
    }

    public void setOp(String op) {
        this.op = op;
    }

    public Object getArg1() {
        return arg1;
    }

    /**
     * Class.cast passes null through and throws ClassCastException when the value is not a clazz
     * instance; getArg2 and getArg3 with a class behave alike.
     */
    public <T> T getArg1(Class<T> clazz) {
        return clazz.cast(arg1);
    }

    public void setArg1(Object arg1) {
        this.arg1 = arg1;
    }

    public Object getArg2() {
        return arg2;
    }

    public <T> T getArg2(Class<T> clazz) {
        return clazz.cast(arg2);
    }

    public void setArg2(Object arg2) {
        this.arg2 = arg2;
    }

    public Object getArg3() {
        return arg3;
    }

    public void setArg3(Object arg3) {
        this.arg3 = arg3;
    }

    public <T> T getArg3(Class<T> clazz) {
        return clazz.cast(arg3);
    }
}
