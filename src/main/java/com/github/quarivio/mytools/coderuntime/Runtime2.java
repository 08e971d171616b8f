/*
 * Compiles a list of instruction tuples into a freshly generated JVM class, using the project's
 * ASM helpers, and then runs it. run names the class and hands the tuples to createCodeRuntime,
 * which turns each tuple into a CodeBean and dispatches on its op: func opens a method, the
 * arithmetic ops emit int instructions, and if emits a conditional branch. Nested tuples are
 * compiled by recursive calls. Those calls share valuestack as a compile-time stack to hand back
 * markers such as an argument index or the name of a result local. The generated class's main
 * method is invoked reflectively with the arguments packed into one Tuple.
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
import java.util.concurrent.ConcurrentHashMap;

public class Runtime2 {
    /**
     * Holds compile-time values, not runtime operands. An args entry leaves its index with the
     * marker string on top, and ret or an Integer if-branch leaves a value or a local name for the
     * caller to pop. It is replaced on each run.
     */
    private Stack<Object> valuestack;

    /**
     * Maps each declared function name to itself; createFunction writes it.
     */
    private ConcurrentHashMap<String, String> funcMap = new ConcurrentHashMap<>();

    /**
     * Internal, slash-separated name of the class being generated; run converts it to the dotted
     * binary name before loading.
     */
    private String className = "";

    private int callNumber = 0;

    private void push(Object obj) {
        System.err.println("push " + obj);
        valuestack.push(obj);
    }

    private Object pop() {
        return pop(Object.class);
    }

    /**
     * Casts with Class.cast, so a value of another type throws ClassCastException, and an empty
     * stack throws EmptyStackException.
     */
    private <T> T pop(Class<T> type) {
        Object val = valuestack.pop();
        System.err.println("pop " + val);
        return type.cast(val);
    }

    public Object run(Tuple codes, Object args, Object... objects) {
        try {
            // A fresh stack per call keeps leftovers from an earlier run out of this compile.
            this.valuestack = new Stack<>();

            // The random hex suffix gives each run a distinct class name, so repeated runs do not
            // define the same class twice.
            String uuid = UUID.randomUUID().toString().replace("-", "");

            AsmUtils asm = new AsmUtils(true);
            this.className = "com/CodeRuntime" + uuid;

            CreateClass cc = asm.createClass(this.className);
            // Top-level entries are compiled with no current function; a func entry supplies one
            // for its body.
            createCodeRuntime(codes, cc, null);

            Object obj = asm.newInstance();
            // Looks up main(Tuple) through the context class loader and invokes it on the new
            // instance, passing args and the varargs array as one Tuple; its return value is run's
            // result. Any exception is printed and null is returned.
            return Thread.currentThread().getContextClassLoader().loadClass(this.className.replace("/", ".")).getMethod("main", Tuple.class).invoke(obj, Tuple.create(args, objects));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    private void createCodeRuntime(Tuple codes, CreateClass cc, CreateFunction cf) {
        for (Object tuple : codes) {
            System.out.println(tuple.toString());
            // Each entry must be a Tuple, which toBean maps onto op and arg fields. Unknown ops
            // match no case and emit nothing.
            CodeBean codeBean = Tuple.class.cast(tuple).toBean(CodeBean.class);
            switch (codeBean.getOp()) {
                case "+":
                case "-":
                case "*":
                case "/": {
                    calc(codeBean.getOp(), codeBean.getArg1(), codeBean.getArg2(), cf);
                }
                break;
                case "func": {
                    createFunction(cc, codeBean);
                }
                break;
                case "if": {
                    crIf(cc, cf, codeBean);
                }
                break;
                case "args": {
                    // The index goes in first so that the marker string sits on top; calc pops the
                    // marker and then the index.
                    push(codeBean.getArg1());
                    push(codeBean.getOp());
                }
                break;
                case "ret": {
                    // Leaves the value on the compile-time stack rather than emitting code.
                    push(codeBean.getArg1());
                }
                break;
                case "out": {
                }
                break;
            }
        }
    }

    private String createVarName() {
        return String.format("%s_%s", "var", UUID.randomUUID().toString().replace("-", ""));
    }

    private void crIf(CreateClass cc, CreateFunction cf, final CodeBean code) {
        // Name of the local that receives the chosen branch's Integer value; it is initialised to
        // 0 before the condition is compiled.
        String ret = createVarName();

        cf.setLocalStore(ret, Integer.class, 0);

        // The condition in arg1 is wrapped as a one-entry list and compiled first. The code it
        // emits must leave a Boolean on the operand stack for booleanValue below.
        createCodeRuntime(Tuple.create(code.getArg1(Tuple.class)), cc, cf);

        createVarName();

        cf.appendCode(new ICode() {
            @Override
            public void code(GeneratorAdapter adapter) {
                Label iflabel = adapter.newLabel();
                adapter.visitMethodInsn(Opcodes.INVOKEVIRTUAL,
                        "java/lang/Boolean",
                        "booleanValue",
                        "()Z",
                        false);
                // jump to the else branch when the condition is false
                adapter.ifZCmp(GeneratorAdapter.EQ, iflabel);

                Object arg2 = code.getArg2();
                Object arg3 = code.getArg3();
                Label gotoLabel = adapter.newLabel();
                // When an Integer branch is taken, its constant is stored in the result local, loaded
                // back as the int that the function returns, and the local's name goes on the value
                // stack.
                if (arg2 instanceof Tuple) {
                    // A Tuple branch is compiled recursively in place and then jumps past the else
                    // branch.
                    Runtime2.this.createCodeRuntime(Tuple.create(code.getArg2(Tuple.class)), cc, cf);
                    adapter.goTo(gotoLabel);
                } else if (arg2 instanceof Integer) {
                    cf.setLocalStore(ret, Integer.class, code.getArg2(Integer.class));
                    cf.getLocalStore(ret, Integer.class);
                    adapter.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Integer", "intValue", "()I", false);
                    Runtime2.this.push(ret);
                    adapter.goTo(gotoLabel);
                }

                // The else branch from arg3 starts here. When arg3 is neither a Tuple nor an
                // Integer, nothing is emitted and control falls through to the end label.
                adapter.visitLabel(iflabel);
                if (arg3 instanceof Tuple) {
                    Runtime2.this.createCodeRuntime(Tuple.create(code.getArg3(Tuple.class)), cc, cf);
                } else if (arg3 instanceof Integer) {
                    cf.setLocalStore(ret, Integer.class, code.getArg3(Integer.class));
                    cf.getLocalStore(ret, Integer.class);
                    adapter.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Integer", "intValue", "()I", false);
                    Runtime2.this.push(ret);
                }
                adapter.visitLabel(gotoLabel);
            }
        });
    }

    private void createFunction(CreateClass cc, CodeBean code) {
        // The function name comes from arg1 and its body from arg2. arg2 is already a list of
        // entries, so unlike in crIf it is not wrapped again.
        this.funcMap.put(code.getArg1(String.class), code.getArg1(String.class));
        // Declares a public method that takes one Tuple and returns Object.
        CreateFunction cf = cc.FuncPublicBegin(String.format("java/lang/Object %s(com/github/quarivio/mytools/lang/Tuple)", code.getArg1(String.class)), true);

        cf.setLocalStoreNumber(1);

        createCodeRuntime(code.getArg2(Tuple.class), cc, cf);

        // box the int result as the function returns Object
        cf.appendCode(new ICode() {
            @Override
            public void code(GeneratorAdapter adapter) {
                adapter.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Integer", "valueOf", "(I)Ljava/lang/Integer;", false);
            }
        });

        cf.FuncEnd();
    }

    /**
     * Emits code that reads parameter aindex from the method's Tuple argument through
     * Tuple.get(int, Class). For Integer the result is cast and unboxed to int, so calc's int
     * instructions can use it.
     */
    private void getFunctionParamValue(CreateFunction cf, final Integer aindex, final Class<?> type) {
        cf.appendCode(new ICode() {
            @Override
            public void code(GeneratorAdapter adapter) {
                // Argument 0 is the single Tuple parameter that createFunction declares.
                adapter.loadArg(0);
                adapter.push(aindex.intValue());
                adapter.push(Type.getType(type));
                adapter.invokeVirtual(Type.getType(Tuple.class),
                        Method.getMethod("Object get(int,Class)"));
                if (type != null) {
                    if (type.equals(Integer.class)) {
                        adapter.checkCast(Type.getType(type));
                        adapter.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Integer", "intValue", "()I", false);
                    }
                }
            }
        });
    }

    private void calc(String op, Object leftValue, Object rightValue, CreateFunction cf) {
        // A Tuple operand is compiled as nested code first. If it left an args marker, the marker
        // and index are popped and replaced by a parameter load; otherwise the top value is put
        // back untouched.
        if (leftValue instanceof Tuple) {
            createCodeRuntime(Tuple.create(leftValue), null, cf);
            if (this.valuestack.size() > 0) {
                Object s = pop();
                if (s.equals("args")) {
                    final Integer aindex = pop(Integer.class);
                    getFunctionParamValue(cf, aindex, Integer.class);
                } else {
                    push(s);
                }
            }
        } else {
            // A plain operand is pushed as a constant.
            cf.push(leftValue);
        }
        if (rightValue instanceof Tuple) {
            createCodeRuntime(Tuple.create(rightValue), null, cf);
            if (this.valuestack.size() > 0) {
                Object s = pop();
                if (s.equals("args")) {
                    final Integer aindex = pop(Integer.class);
                    getFunctionParamValue(cf, aindex, Integer.class);
                } else {
                    push(s);
                }
            }
        } else {
            cf.push(rightValue);
        }
        // Left is emitted before right, which matches the JVM's operand order for ISUB and IDIV:
        // with left 10 and right 3, ISUB gives 7 and IDIV gives 3. Results are 32-bit ints that
        // wrap on overflow, and IDIV by zero throws ArithmeticException when the generated code
        // runs.
        switch (op) {
            case "+": {
                cf.appendCode(new ICode() {
                    @Override
                    public void code(GeneratorAdapter adapter) {
                        adapter.visitInsn(Opcodes.IADD);
                    }
                });
            }
            break;
            case "-": {
                cf.appendCode(new ICode() {
                    @Override
                    public void code(GeneratorAdapter adapter) {
                        adapter.visitInsn(Opcodes.ISUB);
                    }
                });
            }
            break;
            case "*": {
                cf.appendCode(new ICode() {
                    @Override
                    public void code(GeneratorAdapter adapter) {
                        adapter.visitInsn(Opcodes.IMUL);
                    }
                });
            }
            break;
            case "/": {
                cf.appendCode(new ICode() {
                    @Override
                    public void code(GeneratorAdapter adapter) {
                        adapter.visitInsn(Opcodes.IDIV);
                    }
                });
            }
            break;
        }

    }
}
