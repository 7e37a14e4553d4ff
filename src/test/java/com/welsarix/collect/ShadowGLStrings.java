/*
 * A test shadow for GLES20.glGetString that returns whatever string a test stored under the GL
 * name constant, or null when no entry exists.
 */
package com.welsarix.collect;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

/** No GPU runs here: this test-only shadow plays the GL strings that a test gives it. */
@Implements(GLES20.class)
public class ShadowGLStrings {
    /**
     * The map is static and shared by all tests, so each test must clear it.
     */
    public static final Map<Integer, String> strings = new HashMap<>();

    @Implementation
    protected static String glGetString(int name) {
        return strings.get(name);
    }
}
