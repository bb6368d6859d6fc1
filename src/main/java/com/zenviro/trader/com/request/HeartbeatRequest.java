/*
 * Sends heartbeat packets and tracks when each channel last saw I/O. A shared Helper records the
 * last I/O time. Callers ask trySkipRequest whether a heartbeat can be skipped, and
 * isResponseTimeout whether the link has gone silent. onRequest builds a command with no method,
 * registers a signal under its invoke id, writes the packet under the stream lock, then parses any
 * result node into info.
 */
package com.zenviro.trader.com.request;

import android.util.Log;

import com.zenviro.trader.com.ComunicationObject;
import com.zenviro.trader.com.PacketBuilder;
import com.zenviro.trader.com.util.SignalHelper;
import com.zenviro.trader.message.MessagePackable;
import com.zenviro.trader.message.MyDom;
import com.zenviro.trader.tcp.ConnectionException;
import com.zenviro.trader.tcp.PackageHead;

import java.io.OutputStream;
import java.util.Date;

import org.w3c.dom.Node;

public class HeartbeatRequest extends BRequest {

	/**
	 * QuotationServerRequest holds its own Helper, so the two channels' timers and skip counters
	 * stay apart.
	 */
	public static final Helper HeartbeatHelper = Helper
			.GetNew("HeartbeatHelper");

	public HeartbeatRequest(OutputStream os, MessagePackable info) {
		super(os, info);
	}

	// ========================================================================================
	public static class Helper {
		private static final int _MAX_SKIP_ = 3;
		/**
		 * The static block sets this once to 40000 ms, the silence allowed before
		 * isResponseTimeout reports true.
		 */
		private static int _Response_MaxTime;

		private String _name = "";
		private Date _lastIOTime = null;
		/**
		 * Counts trySkipRequest calls since the last heartbeat that was let through.
		 */
		private int skipRequestCount = 0;

		public static final Helper GetNew(final String name) {
			return new Helper(name);
		}

		private Helper(final String name) {
			_name = name;
		}

		public void setLastIOTime() {
			synchronized (this) {
				this._lastIOTime = new Date();
				Log.i("HeartbeatRequest", _name + " setLastIOTime = "
						+ MyDom.formatDate(_lastIOTime));
			}
		}

		public void resetLastIOTime() {
			synchronized (this) {
				this._lastIOTime = null;
				Log.i("HeartbeatRequest", _name + "resetLastIOTime()");
			}
		}

		static {
			_Response_MaxTime = Math.max(40000, 30000);
		}

		public boolean trySkipRequest() {
			synchronized (this) {
				boolean skip = false;
				skipRequestCount++;
				// A call skips only while the count is below 3, I/O has been seen, and that I/O
				// was under 10000 ms ago. Example: with I/O 2 s ago, calls one and two skip, and
				// call three resets the count to 0 and sends. After resetLastIOTime, every call
				// sends.
				if (!(skipRequestCount >= _MAX_SKIP_ || _lastIOTime == null
						|| new Date().getTime() - _lastIOTime.getTime() >= 10000)) {
					return true;// skip
				} else {
					skipRequestCount = 0;
				}
				return skip;
			}
		}

		public synchronized boolean isResponseTimeout() {
			Date dateNow = new Date();
			boolean rtn = false;
			if (_lastIOTime != null
					&& dateNow.getTime() - _lastIOTime.getTime() > _Response_MaxTime) {
				Log.i("HeartbeatRequest", _name + ",dateNow = "
						+ MyDom.formatDate(dateNow) + ",lastIOTime = "
						+ MyDom.formatDate(_lastIOTime));
				rtn = true;
			} else {
				rtn = false;
			}
			return rtn;
		}
	}

	// ========================================================================================
	public void onRequest() throws ConnectionException {
		try {
			ComunicationObject command = BuildRequest();
			String invkID = command.getInvokeID();
			signal = SignalHelper.Add(invkID);
			byte[] content = PacketBuilder.Build(command, PackageHead.FLAG_HEARTBEAT);
			// The lock on the shared stream keeps this packet's bytes from mixing with another
			// writer's.
			synchronized (this.stream) {
				this.stream.write(content);
				this.stream.flush();
			}

			Node node = this.getResultNode();
			if (node != null && info != null) {
				info.parserXml(node);
			}
			Log.i("HeartbeatRequest", "onRequest end.");

		} catch (Exception e) {
			throw new ConnectionException("BRequest.onRequest()", e);
		}
	}

	public ComunicationObject BuildRequest() {
		this.methods = null;
		return super.BuildRequest();
	}
}
