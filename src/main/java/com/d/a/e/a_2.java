/*
 * Declares one callback method that receives a single string message.
 */
package com.d.a.e;

public interface a_2 {
    void a(String message);
}
