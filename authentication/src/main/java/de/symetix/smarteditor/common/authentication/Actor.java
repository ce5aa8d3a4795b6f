package de.symetix.smarteditor.common.authentication;

/**
 * The party a ticket was issued for.
 */
public interface Actor {

}
