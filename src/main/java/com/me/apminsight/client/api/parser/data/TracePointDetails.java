package com.me.apminsight.client.api.parser.data;

/**
 * One stack frame of a thread dump, without its "at " prefix, split into its parts by
 * parseTracePoint(). For "com.acme.web.Handler$Worker.process(Handler.java:42)" the package is
 * "com.acme.web", the class "Handler$Worker", the method "process" and the line 42. Frames such as
 * "(Native Method)" or "(Unknown Source)" have no line number.
 */
public class TracePointDetails {

    /**
     * Kind of the frame's class. A frame whose class is a throwable (its simple name ends in
     * Exception, Error or Throwable) is Exception; any other frame has no class type (null).
     */
    public enum TraceClassType {
        Exception
    }

    private final String tracePoint;
    private String packageName;
    private String className;
    private String methodName;
    private Integer lineNumber;
    private TraceClassType classType;

    public TracePointDetails(String tracePoint) {
        this.tracePoint = tracePoint;
    }

    /**
     * Splits the frame. Fields that the frame does not carry stay null, e.g. a class in the
     * default package has no package name.
     */
    public void parseTracePoint() {
        if (tracePoint == null) {
            return;
        }
        String frame = tracePoint.trim();
        if (frame.startsWith("at ")) {
            frame = frame.substring(3).trim();
        }
        String location = null;
        int open = frame.indexOf('(');
        if (open != -1) {
            int close = frame.lastIndexOf(')');
            // Without a ')' after '(', the location runs to the end of the frame.
            location = frame.substring(open + 1, close > open ? close : frame.length());
            // From here on, frame is only the qualified method, e.g.
            // "com.acme.web.Handler$Worker.process".
            frame = frame.substring(0, open);
        }
        int lastDot = frame.lastIndexOf('.');
        String qualifiedClass;
        // With no dot, the whole text is taken as the class and methodName stays null.
        if (lastDot == -1) {
            qualifiedClass = frame;
        } else {
            qualifiedClass = frame.substring(0, lastDot);
            methodName = emptyToNull(frame.substring(lastDot + 1));
        }
        int classDot = qualifiedClass.lastIndexOf('.');
        if (classDot == -1) {
            className = emptyToNull(qualifiedClass);
        } else {
            packageName = emptyToNull(qualifiedClass.substring(0, classDot));
            className = emptyToNull(qualifiedClass.substring(classDot + 1));
        }
        if (location != null) {
            // The last colon is used: "Handler.java:42" gives 42. "Native Method" has no colon, so
            // lineNumber stays null.
            int colon = location.lastIndexOf(':');
            if (colon != -1) {
                try {
                    lineNumber = Integer.valueOf(location.substring(colon + 1).trim());
                } catch (NumberFormatException e) {
                    lineNumber = null;
                }
            }
        }
        if (className != null) {
            String outer = className;
            // dollar > 0 tests only the outer class, so "FooException$1" is an Exception while
            // "Handler$MyError" is not. A name starting with '$' is tested whole.
            int dollar = outer.indexOf('$');
            if (dollar > 0) {
                outer = outer.substring(0, dollar);
            }
            if (outer.endsWith("Exception") || outer.endsWith("Error") || outer.endsWith("Throwable")) {
                classType = TraceClassType.Exception;
            }
        }
    }

    private static String emptyToNull(String value) {
        return value == null || value.isEmpty() ? null : value;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public Integer getLineNumber() {
        return lineNumber;
    }

    public TraceClassType getClassType() {
        return classType;
    }
}
