package org.lorlerix.agent.via.api;

/**
 * One frame of a vulnerability trace; order is its position in the call path, from 1.
 */
public class CodeInvocation {
    private final String stackType;
    private final String method;
    private final String fileName;
    private final int line;
    private final int order;

    /**
     * All fields are fixed at construction; only order has a getter here.
     */
    public CodeInvocation(String stackType, String method, String fileName, int line, int order) {
        this.stackType = stackType;
        this.method = method;
        this.fileName = fileName;
        this.line = line;
        this.order = order;
    }

    public int getOrder() {
        return order;
    }
}
