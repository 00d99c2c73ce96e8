/*
 * Stand-in for the point-of-sale host's script engine type, which is not here.
 */
package com.brivaro.pos.scripting

interface ScriptEngine {
    void put(String key, Object value)

    Object eval(String src)
}
