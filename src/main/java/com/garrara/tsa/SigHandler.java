/*
 * Installs itself for a named signal and keeps the handler it replaced. On each signal it prints
 * the signal's name, and it passes the signal on only when the replaced handler was neither the
 * default nor the ignore handler.
 */
package com.garrara.tsa;

import sun.misc.Signal;
import sun.misc.SignalHandler;

/**
 * HUP, INT, TERM 시그널을 받으면 출력한 뒤 원래의 핸들러에 넘긴다.
 */
@SuppressWarnings("restriction")
public class SigHandler implements SignalHandler {

	private SignalHandler oldHandler = null;

	public static SigHandler listenTo(String name) {
		SigHandler handler = new SigHandler();
		handler.oldHandler = Signal.handle(new Signal(name), handler);
		return handler;
	}

	public void handle(Signal sig) {
		System.out.println(">>>>>>>>>>>>>>>>>>> Signal " + sig.getName() + " received.");
		if (oldHandler != SIG_DFL && oldHandler != SIG_IGN) {
			oldHandler.handle(sig);
		}
	}
}
