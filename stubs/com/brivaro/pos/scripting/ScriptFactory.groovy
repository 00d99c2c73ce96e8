/*
 * Stand-in for the point-of-sale host's script factory, which is not here: its Velocity engine
 * hands templates on to Apache Velocity.
 */
package com.brivaro.pos.scripting

import org.apache.velocity.VelocityContext
import org.apache.velocity.app.VelocityEngine

class ScriptFactory {

    static final String VELOCITY = 'velocity'

    static ScriptEngine getScriptEngine(String name) {
        if (name != VELOCITY) throw new IllegalArgumentException("No script engine: $name")
        def engine = new VelocityEngine()
        engine.init()
        def context = new VelocityContext()
        [put : { String key, Object value -> context.put(key, value) },
         eval: { String src -> def out = new StringWriter(); engine.evaluate(context, out, 'ticket', src); out.toString() }
        ] as ScriptEngine
    }
}
