/*
 * Empty subclass that inherits all its behavior; its implicit constructor calls the superclass
 * no-argument constructor.
 */
package raltenia;

import unnamed.ReadingTimerPlugin;

public class RalteNiaModule extends ReadingTimerPlugin {}
