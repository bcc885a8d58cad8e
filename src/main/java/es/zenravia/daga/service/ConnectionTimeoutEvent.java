/*
 * Empty class with no fields or methods, so its instances carry no data.
 */
package es.zenravia.daga.service;

public class ConnectionTimeoutEvent {
}
