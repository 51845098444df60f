/*
 * Binds a method name and an argument list to one method declared on a target object's class,
 * chosen by reflection, so it can be called later. The constructor scans the class's declared
 * methods and takes the first same-named one whose parameters fit, reshaping the stored arguments
 * to fit it where needed. It throws SignalException if none fits. invoke then calls that method on
 * the same object with the stored arguments and rethrows whatever the method itself threw.
 */
package com.renvevex.libballyhooj;

import com.renvevex.libballyhooj.exceptions.SignalException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import timber.log.Timber;

public class Signal {

    /**
     * Set only when a candidate is accepted; since the constructor throws otherwise, every
     * constructed Signal has a method for invoke.
     */
    private Method mMethod;
    /**
     * Starts as the caller's arguments and is replaced only on a path that then accepts the
     * method, so rejected candidates never leave it reshaped.
     */
    private Object[] mArgs;
    private Object mClassObject;

    public Signal(Object obj, String selector, Object ...args) throws SignalException {

        mClassObject = obj;
        mArgs = args;

        Timber.v("Searching for method: %s", selector);
        for (Object o : mArgs) {
            Timber.v("  %s", o);
        }

        // getDeclaredMethods includes private methods but not inherited ones, and its order is
        // unspecified, so when several same-named methods fit, which one wins is not fixed.
        Method[] methods = obj.getClass().getDeclaredMethods();
        Timber.d("methods: %s", Arrays.toString(methods));

        Method method = null;

        // iterate over all the methods
        for (Method m : methods) {
            String methodName = m.getName();
            if (selector.equals(methodName)) {
                boolean possibleMethodMatch = true;
                Class<?>[] params = m.getParameterTypes();
                Timber.v("args: " + args.length + "  m.params: " + params.length);
                // No arguments and no parameters is an immediate match; every other case,
                // including zero arguments against a method that takes parameters, goes through
                // the checks below.
                if (!((args == null || args.length == 0) && params.length == 0)) {
                    // The order of precedence is:
                    // exact parameter match, with args in order as given
                    // compact trailing args into the last parameter if it takes an Object[]
                    // expand a trailing Object[] arg so that the total matches the parameter count
                    if (mArgs.length == params.length
                    && !(params.length > 0 && params[params.length - 1].isAssignableFrom(Object[].class))
                    && !(mArgs.length > 0 && mArgs[mArgs.length - 1] instanceof Object[])) {
                        // Direct match: equal counts and no Object[] at the end of either side;
                        // each argument's runtime class must be assignable to its parameter, and
                        // one failure rejects this method.
                        Timber.v("found matching number of parameters");
                        for (int i = 0; i < mArgs.length; i++) {
                            if (!params[i].isAssignableFrom(mArgs[i].getClass())) {
                                possibleMethodMatch = false;
                                Timber.d(">>>>>>> param " + i + " is a " + params[i].getClass());
                                Timber.d(">>>>>>> mArgs " + i + " is a " + mArgs[i].getClass());
                                Timber.v("but found incorrect parameter type");
                                break;
                            }
                        }
                    } else {
                        Timber.v("found a method with different parameters, checking for varargs or expansion");
                        boolean argMatch = false;
                        // Equal counts here means an Object[] sits at the end of one side; a plain
                        // positional match is tried first, so an Object[] argument for an Object[]
                        // parameter is passed as is rather than wrapped again.
                        if (mArgs.length == params.length) {
                            Timber.v("found matching number of parameters");
                            argMatch = true;
                            for (int i = 0; i < mArgs.length; i++) {
                                if (!params[i].isAssignableFrom(mArgs[i].getClass())) {
                                    argMatch = false;
                                    Timber.d(">>>>>>> param " + i + " is a " + params[i].getClass());
                                    Timber.d(">>>>>>> mArgs " + i + " is a " + mArgs[i].getClass());
                                    Timber.v("but found incorrect parameter type");
                                    break;
                                }
                            }
                            if (argMatch) {
                                Timber.v("found an arg match");
                            }
                        }
                        if (!argMatch) {
                            // isAssignableFrom(Object[].class) is true for an Object[] parameter
                            // and also for a plain Object one, so either is treated as a varargs
                            // tail.
                            if (params.length > 0 && params[params.length - 1].isAssignableFrom(Object[].class)) {
                                Timber.v("This method takes varargs, will try to modify parameters");
                                // Every parameter before the tail needs an argument; for example,
                                // two leading parameters plus a tail require at least two
                                // arguments.
                                if (mArgs.length < params.length - 1) {
                                    Timber.v("Not enough base parameters");
                                    possibleMethodMatch = false;
                                } else {
                                    for (int i = 0; i < params.length - 1; i++) {
                                        if (!params[i].isAssignableFrom(mArgs[i].getClass())) {
                                            Timber.v("Base parameter didn't match");
                                            possibleMethodMatch = false;
                                            break;
                                        }
                                    }
                                    if (possibleMethodMatch) {
                                        // compact elements [n...] to {n...}
                                        Object[] newArgs = new Object[params.length];
                                        System.arraycopy(mArgs, 0, newArgs, 0, params.length - 1);
                                        int length = mArgs.length - (params.length - 1);
                                        if (length < 0) length = 0;
                                        Object[] paramsArray = new Object[length];
                                        System.arraycopy(mArgs, params.length - 1, paramsArray, 0, length);
                                        newArgs[params.length - 1] = paramsArray;
                                        mArgs = newArgs;
                                        Timber.v("successfully modified parameters");
                                    }
                                }
                            } else if (mArgs.length > 0 && mArgs[mArgs.length - 1] instanceof Object[]) {
                                Timber.v("Trying to expand the arguments for this method");
                                Object[] newParams = (Object[]) mArgs[mArgs.length - 1];
                                // Only the count is checked, not element types; a type mismatch
                                // shows up later as IllegalArgumentException from Method.invoke.
                                if (mArgs.length - 1 + newParams.length != params.length) {
                                    Timber.v("unable to expand arguments");
                                    possibleMethodMatch = false;
                                } else {
                                    // expand parameters
                                    Object[] newArgs = new Object[params.length];
                                    System.arraycopy(mArgs, 0, newArgs, 0, mArgs.length - 1);
                                    System.arraycopy(newParams, 0, newArgs, mArgs.length - 1, newParams.length);
                                    mArgs = newArgs;
                                    Timber.v("successfull expanded the parameters");
                                }
                            } else {
                                Timber.v("No varargs or expanding available");
                                possibleMethodMatch = false;
                            }
                        }
                    }
                } else {
                    Timber.d("found a method with no prameters");
                }

                // The first fitting candidate ends the scan, so later same-named methods are never
                // considered.
                if (possibleMethodMatch) {
                    method = m;
                    mMethod = method;
                    break;
                }
            }
        }

        if (method == null) {
            Timber.d("Signal: NoSuchMethod: %s", selector);
            throw new SignalException("No such method: " + selector + "===");
        }
    }

    /**
     * setAccessible lets private methods run, and the stored array is passed as the whole argument
     * list, which is why the reshaping in the constructor matters.
     */
    public Object invoke() throws Exception {
        try {
            mMethod.setAccessible(true);
            Object result = mMethod.invoke(mClassObject, mArgs);
            return result;
        } catch (InvocationTargetException e) {
            Throwable target = e.getTargetException();
            if (target instanceof Error) {
                throw (Error) target;
            }
            throw (Exception) target;
        } catch (IllegalAccessException | IllegalArgumentException e) {
            throw e;
        }
    }


}
