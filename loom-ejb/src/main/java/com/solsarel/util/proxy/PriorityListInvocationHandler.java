/*
 * Forwards each call made on a dynamic proxy to the objects of a priority list, in list order, and
 * returns the first non-null result. The proxy implements the interfaces of the first list
 * element's runtime class and uses that class's loader. The list must therefore be set and
 * non-empty before newProxyInstance is called. An element whose call fails is logged at trace
 * level, and the next one is tried.
 */
package com.solsarel.util.proxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PriorityListInvocationHandler<B> implements InvocationHandler {

    private Log logger = LogFactory.getLog(getClass());
    private List<B> priorityList;
    private Class<B> myGenericClass;

    public PriorityListInvocationHandler() {
        super();
    }

    public PriorityListInvocationHandler(List<B> priorityListGot){
        this();
        this.setPriorityList(priorityListGot);
    }

    public PriorityListInvocationHandler(List<B> priorityListGot, Log loggerGot) {
        this(priorityListGot);
        this.setLogger(loggerGot);
    }

    @SuppressWarnings("unchecked")
    private Class<B> getGenericClass(){

        if(myGenericClass==null){

            // An empty list throws IndexOutOfBoundsException here. The class found is cached in
            // myGenericClass for all later calls.
            B object = this.priorityList.get(0);
            this.myGenericClass = (Class<B>) object.getClass();

        }

        return myGenericClass;
    }

    public B newProxyInstance() {
        B proxy = null;
        // getInterfaces returns only the interfaces declared directly by that class, not those of
        // its superclasses, so only their methods can be reached through the proxy.
        Class<?>[] interfaces = this.getGenericClass().getInterfaces();
        proxy = (B) Proxy.newProxyInstance(this.getGenericClass().getClassLoader(), interfaces, this);
        return proxy;
    }


    @Override
    public Object invoke(Object proxy, Method method, Object[] args){

        Object returnValue = null;

        // A proxied method with no parameters arrives here with null args.
        if(args == null){
            args = new Object[0];
        }

        for (B object : this.priorityList) {

            try {

                returnValue = method.invoke(object, args);

            } catch (IllegalArgumentException e) {
                this.log(e);
            } catch (IllegalAccessException e) {
                this.log(e);
            } catch (InvocationTargetException e) {
                this.log(e);
            }

            // Void methods always return null, so they are called on every element. Other methods
            // stop at the first element that gives a non-null value.
            if(returnValue != null){
                break;
            }
        }


        if(returnValue == null){
            return null;
        }else{
            return returnValue;
        }
    }


    private void log(final Exception e){
        if(this.logger !=null){
            this.logger.trace(e);
        }
    }


    public List<B> getPriorityList() {
        return priorityList;
    }

    public void setPriorityList(List<B> priorityList) {
        this.priorityList = priorityList;
    }

    public Log getLogger() {
        return logger;
    }

    public void setLogger(Log logger) {
        this.logger = logger;
    }

}
