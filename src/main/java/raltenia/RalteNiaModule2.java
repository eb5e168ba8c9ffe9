/*
 * Empty subclass that inherits all its behavior; its implicit constructor calls the superclass
 * no-argument constructor.
 */
package raltenia;

import unnamed.Bootstrap;

public class RalteNiaModule2 extends Bootstrap {}
