/*
 * Contract for a server that can be started and sent numeric commands, each answered with a
 * string.
 */
package com.garrara.tsa.server;

public interface IServer {

	void start();

	String sendCommand(int command);
}
