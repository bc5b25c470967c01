// Stand-in for the Sina push client's (SPNS) com.sina.push.spns.receiver.IEvent: an event the
// push client hands to the app's PushMsgRecvService.
package com.sina.push.spns.receiver;

public interface IEvent<T> {
	T getPayload();
}
