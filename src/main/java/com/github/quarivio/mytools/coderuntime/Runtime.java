/*
 * Compiles a tree of nested Tuple instructions into bytecode for a freshly named class, then calls
 * that class's main method by reflection. run creates the class, and createCodeRuntime walks each
 * instruction and hands it to createFunction, crIf, calc or callFunction. Those methods recurse
 * back into createCodeRuntime for nested expressions while appending ICode blocks to the current
 * CreateFunction. Facts about a subexpression come back through valuestack: an "args" reference
 * leaves its index under an "args" marker, which the caller pops to decide how to load the
 * operand. The retType and ifLabel fields are also shared: a type op sets retType before
 * arithmetic is emitted, and crIf sets ifLabel, which calc's comparisons jump to.
 */
package com.github.quarivio.mytools.coderuntime;

import com.github.quarivio.mytools.coderuntime.entity.CodeBean;
import com.github.quarivio.mytools.lang.Tuple;
import com.github.quarivio.mytools.utils.asm.AsmUtils;
import com.github.quarivio.mytools.utils.asm.CreateClass;
import com.github.quarivio.mytools.utils.asm.CreateFunction;
import com.github.quarivio.mytools.utils.asm.ICode;
import org.objectweb.asm.Label;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.GeneratorAdapter;
import org.objectweb.asm.commons.Method;

import java.util.Stack;
import java.util.UUID;

/**
 * Compilation state lives in fields, so one instance builds one class at a time; run replaces
 * valuestack and className but does not reset retType or ifLabel.
 */
public class Runtime {

    /** The value stack. */
    private Stack<Object> valuestack;

    /** The class name. */
    private String className = "";

    /** return type. */
    private String retType = "nil";

    /** if label. */
    private Label ifLabel;

    /**
     * push.
     *
     * @param obj object
     */
    private void push(Object obj) {
        // Every push and pop is traced to standard error, so the compile-time stack traffic of a
        // run can be followed in the log.
        System.err.println("push " + obj);
        this.valuestack.push(obj);
    }

    /**
     * pop.
     *
     * @return the object
     */
    private Object pop() {

        // No type check beyond Object, so any stored value, including the "args" marker string,
        // comes back as is.
        return pop(Object.class);
    }

    /**
     * pop.
     *
     * @param <T> the generic type
     * @param clazz the clazz
     * @return t
     */
    private <T> T pop(Class<T> clazz) {
        Object val = this.valuestack.pop();
        System.err.println("pop " + val);
        // An entry of the wrong type throws ClassCastException here, for example a non-Integer
        // under an "args" marker; popping an empty stack throws EmptyStackException.
        return clazz.cast(val);
    }

    /**
     * run.
     *
     * @param codes code
     * @param args the args
     * @param objects params
     * @return the object
     */
    public Object run(Tuple codes, Object args, Object... objects) {
        try {
            // A fresh stack per run keeps markers left by an earlier compilation from being read
            // as this one's.
            valuestack = new Stack<Object>();
            String uuid = UUID.randomUUID().toString().replace("-", "");
            AsmUtils asm = new AsmUtils(true);
            // The random suffix gives each run its own slash-separated internal class name, so two
            // runs do not ask for the same class; the dotted form is needed only for loadClass
            // below.
            className = "com/CodeRuntime" + uuid;
            CreateClass classBuilder = asm.createClass(className);
            // No function builder at the top level, so this is where "func" instructions define
            // methods; ops that emit code belong inside a function body.
            createCodeRuntime(codes, classBuilder, null);
            Object obj = asm.newInstance();
            // The codes must define a "func" named main taking a Tuple; it receives a Tuple built
            // from args and objects, and its Object result is returned.
            return Thread
                    .currentThread()
                    .getContextClassLoader()
                    .loadClass(className.replace("/", "."))
                    .getMethod("main", Tuple.class)
                    .invoke(obj, Tuple.create(args, objects));

        } catch (Exception ex) {
            // A failure while compiling, loading or running is printed and run returns null, so
            // null does not tell a failure from a main that returned null.
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * create code runtime.
     * @param codes code
     * @param classBuilder create class
     * @param funcBuilder create function
     */
    private void createCodeRuntime(Tuple codes, CreateClass classBuilder, CreateFunction funcBuilder) {
        // Each element is one instruction tuple whose first entry is the op; nested expressions
        // come back wrapped in a one-element Tuple, so this loop treats them as a single
        // instruction.
        for (Object tuple : codes) {
            System.out.println(tuple.toString());
            // The cases below read op and args from the bean; the raw tuple is kept for the
            // default case, which reads its entries by position.
            CodeBean codeBean = Tuple.class.cast(tuple).toBean(CodeBean.class);
            switch (codeBean.getOp()) {
                case "+":
                case "-":
                case "*":
                case "/":
                case ">":
                case "<":
                    // Operands arrive unevaluated; calc decides per operand whether to emit a
                    // constant or recurse.
                    calc(codeBean.getOp(), codeBean.getArg1(), codeBean.getArg2(), funcBuilder);
                    break;
                case "double":
                case "int":
                    // A type op sets retType and then compiles its single body expression, so the
                    // arithmetic inside picks int or double opcodes; for example, ("int", ("+", 1,
                    // 2)) selects IADD.
                    retType = codeBean.getOp();
                    createCodeRuntime(Tuple.create(codeBean.getArg1()), classBuilder, funcBuilder);
                    break;
                case "func":
                    createFunction(classBuilder, codeBean);
                    break;
                case "if":
                    crIf(classBuilder, funcBuilder, codeBean);
                    break;
                case "args":
                    // Index first and marker second, so a caller that pops the marker finds the
                    // parameter index right beneath it.
                    push(codeBean.getArg1());
                    push(codeBean.getOp());
                    break;
                case "ret":
                    // Pushed with no marker; callers that pop it see it is not "args" and push it
                    // back.
                    push(codeBean.getArg1());
                    break;
                // "out" compiles to nothing.
                case "out":
                    break;
                default:
                    // Any other op is taken as the name of a method of the generated class; the
                    // whole tuple is passed because its later entries are the arguments.
                    callFunction(classBuilder, funcBuilder, Tuple.class.cast(tuple));
                    break;
            }
        }
    }

    /**
     * call function.
     * @param classBuilder create class
     * @param funcBuilder create function
     * @param code code tuple
     */
    private void callFunction(CreateClass classBuilder, CreateFunction funcBuilder, Tuple code) {
        // Emits this as the receiver for the later invokeVirtual, then a new Tuple and a copy of
        // it: the copy is consumed by the constructor and the original becomes the call's
        // argument.
        funcBuilder.appendCode(new ICode() {
            @Override
            public void code(GeneratorAdapter ga) {
                // 取runtime临时变量
                ga.loadThis();
                ga.newInstance(Type.getType(Tuple.class));
                ga.dup();
            }
        });

        // 第一个参数是调用方法名
        String op = code.get(0, String.class);

        // An argument computed by arithmetic or another call leaves a primitive int, which the
        // constructor and AASTORE need boxed.
        ICode boxInt = new ICode() {
            @Override
            public void code(GeneratorAdapter ga) {
                ga.valueOf(Type.INT_TYPE);
            }
        };

        // Entry 1 becomes the Tuple constructor's first Object argument, built from a nested
        // expression or an Integer literal.
        if (code.length() >= 2) {
            if (code.get(1) instanceof Tuple) {
                // 如果是Tuple，递归调用runtime解析
                createCodeRuntime(Tuple.create(code.get(1)), classBuilder, funcBuilder);

                // 将解释器结果栈中存储的调用方法的结果载入参数
                if (valuestack.size() > 0) {
                    // An "args" marker means the expression was a parameter reference, loaded
                    // still boxed (isParam true) to suit an Object slot; any other value goes back
                    // on the stack and the expression's int result is boxed.
                    Object value = pop();
                    if (value.equals("args")) {
                        // 调用arg方的参数
                        Integer aindex = pop(Integer.class);
                        getFunctionParamValue(funcBuilder, aindex, Integer.class, true);
                    } else {
                        push(value);
                        funcBuilder.appendCode(boxInt);
                    }
                } else {
                    // An empty value stack means the expression, such as arithmetic or a nested
                    // call, left a primitive int, so it is boxed.
                    funcBuilder.appendCode(boxInt);
                }
            } else if (code.get(1) instanceof Integer) {
                funcBuilder.storeValue(Integer.class, code.get(1, Integer.class));
            }
        }

        // 创建参数数组
        funcBuilder.appendCode(new ICode() {
            @Override
            public void code(GeneratorAdapter ga) {
                // Entries from position 2 on fill the Object[] constructor argument, so its length
                // is length minus two; a call with a name and one argument gets an empty array.
                ga.push((int) code.length() - 2);
                ga.newArray(Type.getType(Object.class));
            }
        });

        // 参数列表
        for (int i = 2; i < code.length(); i++) {
            Object arg = code.get(i);
            // j is the array slot for tuple position i, so position 3 goes into slot 1; it is
            // final so the ICode can capture it.
            final int j = i - 2;

            // 参数索引
            funcBuilder.appendCode(new ICode() {

                @Override
                public void code(GeneratorAdapter ga) {
                    // 每次存入都会消耗数组引用，先复制一份
                    ga.dup();
                    ga.push(j);
                }
            });

            // 参数
            if (arg instanceof Tuple) {
                // 如果是Tuple，递归调用runtime解析
                createCodeRuntime(Tuple.create(arg), classBuilder, funcBuilder);

                // 将解释器结果栈中存储的调用方法的结果载入参数
                if (valuestack.size() > 0) {
                    Object value = pop();
                    if (value.equals("args")) {
                        // 调用arg方的参数
                        Integer aindex = pop(Integer.class);
                        getFunctionParamValue(funcBuilder, aindex, Integer.class, true);
                    } else {
                        push(value);
                        funcBuilder.appendCode(boxInt);
                    }
                } else {
                    funcBuilder.appendCode(boxInt);
                }
            } else if (arg instanceof Integer) {
                funcBuilder.storeValue(Integer.class, Integer.class.cast(arg));
            }

            // 参数装入数值
            funcBuilder.appendCode(new ICode() {
                @Override
                public void code(GeneratorAdapter ga) {
                    // AASTORE consumes the array copy, the index and the boxed value, leaving the
                    // original array reference for the constructor.
                    ga.visitInsn(Opcodes.AASTORE);
                }
            });
        }

        // 调用方法
        funcBuilder.appendCode(new ICode() {

            @Override
            public void code(GeneratorAdapter ga) {
                // Consumes the duplicated Tuple, the first argument and the array, leaving the
                // other Tuple reference above this for the call.
                ga.invokeConstructor(
                        Type.getType(Tuple.class), Method.getMethod("void <init>(Object,Object[])"));
                // Uses the same descriptor that createFunction declares, so the call only links if
                // a "func" of that name exists in this class.
                ga.invokeVirtual(
                        Type.getObjectType(className),
                        Method.getMethod(
                                String.format(
                                        "java/lang/Object %s(com/github/quarivio/mytools/lang/Tuple)",
                                        op),
                                true));

                // The result is cast to Integer and unboxed, so a call expression leaves a
                // primitive int and the called method must return an Integer.
                ga.checkCast(Type.getType(Integer.class));
                ga.visitMethodInsn(
                        Opcodes.INVOKEVIRTUAL,
                        "java/lang/Integer",
                        "intValue",
                        "()I",
                        false);
            }
        });
    }

    /**
     * create var name.
     * @return var
     */
    private String createVarName() {
        // The random suffix keeps local names distinct across several ifs in one function.
        return String.format("%s_%s", "var", UUID.randomUUID().toString().replace("-", ""));
    }

    /**
     * create if.
     * @param classBuilder create class
     * @param funcBuilder create function
     * @param code code
     */
    private void crIf(CreateClass classBuilder, CreateFunction funcBuilder, CodeBean code) {
        // 保存运算结果寄存器
        String ret = createVarName();
        // Reserves an Integer local under that unique name, initialised to 0.
        funcBuilder.setLocalStore(ret, Integer.class, 0);

        // if标签
        // Kept in a local too: an if nested in a branch replaces the field.
        Label elseLabel = funcBuilder.newLabel();
        // calc's ">" and "<" jump to whatever this field holds, which is how a false condition
        // reaches the else branch.
        ifLabel = elseLabel;
        Label endLabel = funcBuilder.newLabel();

        // if条件
        if (code.getArg1() instanceof Tuple) {
            // The condition is expected to be a comparison such as (">", a, b), which emits the
            // conditional jump to the else label.
            createCodeRuntime(
                    Tuple.create(code.getArg1(Tuple.class)), classBuilder, funcBuilder);
        }

        // then定义
        if (code.getArg2() instanceof Tuple) {
            createCodeRuntime(
                    Tuple.create(code.getArg2(Tuple.class)), classBuilder, funcBuilder);
        }
        // Ends the then branch by jumping past the else code; without it, execution would fall
        // through into the else branch.
        funcBuilder.setGoto(endLabel);

        // else定义
        funcBuilder.setLabel(elseLabel);
        if (code.getArg3() instanceof Tuple) {
            createCodeRuntime(
                    Tuple.create(code.getArg3(Tuple.class)), classBuilder, funcBuilder);
        }

        // 结束标签
        funcBuilder.setLabel(endLabel);
    }

    /**
     * create function.
     * @param classBuilder create class
     * @param code code
     */
    private void createFunction(CreateClass classBuilder, CodeBean code) {
        // Each function becomes a public method named by arg1, taking one Tuple and returning
        // Object, which is the descriptor callFunction invokes; arg2 is the body.
        CreateFunction funcBuilder =
                classBuilder.FuncPublicBegin(
                        String.format(
                                "java/lang/Object %s(com/github/quarivio/mytools/lang/Tuple)",
                                code.getArg1(String.class)),
                        true);
        funcBuilder.setLocalStoreNumber(1);
        // The body appends to this builder; any type op inside it sets the retType that decides
        // the boxing below.
        createCodeRuntime(code.getArg2(Tuple.class), classBuilder, funcBuilder);

        funcBuilder.appendCode(new ICode() {

            @Override
            public void code(GeneratorAdapter ga) {
                // Boxes the body's primitive result for the Object return type: int becomes
                // Integer and double becomes Double; "nil" leaves the stack as it is.
                switch (retType) {
                    case "int":
                        ga.visitMethodInsn(
                                Opcodes.INVOKESTATIC,
                                "java/lang/Integer",
                                "valueOf",
                                "(I)Ljava/lang/Integer;",
                                false);
                        break;
                    case "double":
                        ga.visitMethodInsn(
                                Opcodes.INVOKESTATIC,
                                "java/lang/Double",
                                "valueOf",
                                "(D)Ljava/lang/Double;",
                                false);
                        break;
                    case "nil":

                        break;
                    default:
                        System.out.println("return type unknown");
                        break;
                }
                // Resets retType so the next function starts untyped.
                retType = "nil";
            }
        });
        // Closes the method, so it must come after all code for this function has been appended.
        funcBuilder.FuncEnd();
    }

    /**
     * 取funcain的i个参数的值.
     * @param funcBuilder create function
     * @param aindex 参数的index
     * @param clazz 参数类型
     * @param isParam 是否作为方法调用的参数，false时拆箱为基本类型
     */
    private void getFunctionParamValue(
            CreateFunction funcBuilder, Integer aindex, Class<?> clazz, Boolean isParam) {
        // 调用args方法，传入args, 类型
        funcBuilder.appendCode(new ICode() {

            @Override
            public void code(GeneratorAdapter ga) {
                // loadArg(0) is the method's Tuple parameter, not this, so aindex selects an entry
                // of the Tuple the caller built.
                ga.loadArg(0);
                ga.push(aindex);
                // The Class constant becomes the second argument of Tuple.get(int, Class).
                ga.push(Type.getType(clazz));
                ga.invokeVirtual(
                        Type.getType(Tuple.class), Method.getMethod("Object get(int,Class)"));

                // For arithmetic, the value is cast and unboxed to int or double so calc's I* and
                // D* opcodes can use it; as a call argument it stays an Object.
                if (!isParam) {
                    ga.checkCast(Type.getType(clazz));
                    if (clazz.equals(Integer.class)) {
                        ga.visitMethodInsn(
                                Opcodes.INVOKEVIRTUAL,
                                "java/lang/Integer",
                                "intValue",
                                "()I",
                                false);
                    } else if (clazz.equals(Double.class)) {
                        ga.visitMethodInsn(
                                Opcodes.INVOKEVIRTUAL,
                                "java/lang/Double",
                                "doubleValue",
                                "()D",
                                false);
                    }
                }
            }
        });
    }

    /**
     * 执行运算.
     *
     * @param op 操作符
     * @param leftValue 左侧值
     * @param rightValue 右侧值
     */
    private void calc(
            String op, Object leftValue, Object rightValue, CreateFunction funcBuilder) {
        // 加载左边数字
        if (leftValue instanceof Tuple) {
            // Null class builder: operands are expressions, not function definitions.
            createCodeRuntime(Tuple.create(leftValue), null, funcBuilder);
            // 将解释器结果栈中存储的调用方法的结果载入参数
            if (valuestack.size() > 0) {
                Object value = pop();
                if (value.equals("args")) {
                    // 调用arg方的参数
                    Integer aindex = pop(Integer.class);
                    // The parameter is read with the type set by the enclosing type op, and
                    // anything but "double" is read as Integer; under "double", ("args", 1)
                    // becomes Tuple.get(1, Double.class) followed by doubleValue().
                    switch (retType) {
                        case "double":
                            getFunctionParamValue(
                                    funcBuilder, aindex, Double.class, false);
                            break;
                        case "int":
                        default:
                            getFunctionParamValue(
                                    funcBuilder, aindex, Integer.class, false);
                            break;
                    }
                } else {
                    // A non-marker value is put back, and the subexpression's own code is taken to
                    // have left the operand on the stack.
                    push(value);
                }
            }
        } else {
            // A literal operand is pushed as a constant.
            funcBuilder.push(leftValue);
        }

        // 加载右边数字
        if (rightValue instanceof Tuple) {
            createCodeRuntime(Tuple.create(rightValue), null, funcBuilder);
            // 将解释器结果栈中存储的调用方法的结果载入参数
            if (valuestack.size() > 0) {
                Object value = pop();
                if (value.equals("args")) {
                    // 调用arg方的参数
                    Integer aindex = pop(Integer.class);
                    switch (retType) {
                        case "double":
                            getFunctionParamValue(
                                    funcBuilder, aindex, Double.class, false);
                            break;
                        case "int":
                        default:
                            getFunctionParamValue(
                                    funcBuilder, aindex, Integer.class, false);
                            break;
                    }
                } else {
                    push(value);
                }
            }
        } else {
            funcBuilder.push(rightValue);
        }

        // Left is below right on the operand stack, so each opcode computes left op right; for
        // example, ("-", 7, 2) under "int" gives 5. IDIV by zero throws ArithmeticException, while
        // DDIV yields infinity or NaN.
        switch (op) {
            case "+":
                funcBuilder.appendCode(
                        new ICode() {

                            @Override
                            public void code(GeneratorAdapter ga) {
                                switch (retType) {
                                    case "int":
                                        ga.visitInsn(Opcodes.IADD);
                                        break;
                                    case "double":
                                        ga.visitInsn(Opcodes.DADD);
                                        break;
                                    default:
                                        System.out.println("type error add");
                                        break;
                                }
                            }
                        });
                break;
            case "-":
                funcBuilder.appendCode(
                        new ICode() {

                            @Override
                            public void code(GeneratorAdapter ga) {
                                switch (retType) {
                                    case "int":
                                        ga.visitInsn(Opcodes.ISUB);
                                        break;
                                    case "double":
                                        ga.visitInsn(Opcodes.DSUB);
                                        break;
                                    default:
                                        System.out.println("type error sub");
                                        break;
                                }
                            }
                        });
                break;
            case "*":
                funcBuilder.appendCode(
                        new ICode() {

                            @Override
                            public void code(GeneratorAdapter ga) {
                                switch (retType) {
                                    case "int":
                                        ga.visitInsn(Opcodes.IMUL);
                                        break;
                                    case "double":
                                        ga.visitInsn(Opcodes.DMUL);
                                        break;
                                    default:
                                        System.out.println("type error mul");
                                        break;
                                }
                            }
                        });
                break;
            case "/":
                funcBuilder.appendCode(
                        new ICode() {

                            @Override
                            public void code(GeneratorAdapter ga) {
                                switch (retType) {
                                    case "int":
                                        ga.visitInsn(Opcodes.IDIV);
                                        break;
                                    case "double":
                                        ga.visitInsn(Opcodes.DDIV);
                                        break;
                                    default:
                                        System.out.println("type error sub");
                                        break;
                                }
                            }
                        });
                break;
            case ">":
                funcBuilder.appendCode(
                        new ICode() {

                            @Override
                            public void code(GeneratorAdapter ga) {
                                // Comparisons leave no value; they jump to the else label when
                                // false, so ">" branches on left <= right. For example, (">", 3,
                                // 5) goes to else. ifICmp compares ints, so this suits int
                                // operands.
                                ga.ifICmp(GeneratorAdapter.LE, ifLabel);
                            }
                        });
                break;
            case "<":
                funcBuilder.appendCode(
                        new ICode() {

                            @Override
                            public void code(GeneratorAdapter ga) {
                                // "<" branches to else on left >= right, so equal operands such as
                                // 5 and 5 skip the then branch.
                                ga.ifICmp(GeneratorAdapter.GE, ifLabel);
                            }
                        });
                break;
            default:
                break;
        }
    }
}
