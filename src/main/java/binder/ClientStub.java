/*
 * A final Listener implementation that declares no members of its own.
 */
package binder;

import callback.Listener;

public final class ClientStub implements Listener {
}
