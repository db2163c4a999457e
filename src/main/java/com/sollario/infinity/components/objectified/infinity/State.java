package com.sollario.infinity.components.objectified.infinity;

/**
 * A named state of a view, chosen through StateMinion.
 */
public class State {

}
