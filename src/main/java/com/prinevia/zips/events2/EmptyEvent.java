package com.prinevia.zips.events2;

/**
 * Event that carries no data.
 */
public class EmptyEvent {
}
