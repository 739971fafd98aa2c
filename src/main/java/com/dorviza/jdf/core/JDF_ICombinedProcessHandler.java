/*
 * Abstract subtype of JDF_IHandler that declares no members of its own.
 */
package com.dorviza.jdf.core;

abstract public class JDF_ICombinedProcessHandler extends JDF_IHandler {
}
