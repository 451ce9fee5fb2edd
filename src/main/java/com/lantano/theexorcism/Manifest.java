/*
 * Holds a custom permission name, prefixed with this package, as a string constant for other code
 * to reference.
 */
package com.lantano.theexorcism;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE=
                "com.lantano.theexorcism.permission.C2D_MESSAGE";
    }
}
