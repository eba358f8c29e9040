/*
 * Untyped LinkedList that nl creates for grammar actions to fill.
 */
package com.renvetro.dna.grammar;

import java.util.LinkedList;

public class MyList extends LinkedList{


}
