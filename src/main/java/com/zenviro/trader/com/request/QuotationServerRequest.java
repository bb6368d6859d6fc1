/*
 * Builds the requests sent over the quotation server's stream, each as an anonymous subclass made
 * by a static factory. Each subclass sets its method name and XML arguments in BuildRequest. Its
 * onRequest lets BRequest send the command and then inspects the result node. The heartbeat
 * factory instead writes the packet itself and returns without reading any result. Login marks the
 * client authenticated and stores its session, and Recover sets the quotation link's TCP status
 * from the reply.
 */
package com.zenviro.trader.com.request;

import android.util.Log;

import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderLog;
import com.zenviro.trader.com.ComunicationObject;
import com.zenviro.trader.com.PacketBuilder;
import com.zenviro.trader.com.result.ErrorResult;
import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.com.util.SignalHelper;
import com.zenviro.trader.com.util.XmlElementHelper;
import com.zenviro.trader.message.CustomerSetting;
import com.zenviro.trader.message.EnumFlags;
import com.zenviro.trader.message.LoginInfo;
import com.zenviro.trader.message.MessagePackable;
import com.zenviro.trader.message.MyDom;
import com.zenviro.trader.message.QuotationClient;
import com.zenviro.trader.tcp.ConnectionException;
import com.zenviro.trader.tcp.PackageHead;

import java.io.OutputStream;

import nu.xom.Element;

import org.w3c.dom.Node;

public class QuotationServerRequest extends BRequest {

	/**
	 * This Helper is separate from HeartbeatRequest's, so the quotation link tracks its own last
	 * I/O time and skip count.
	 */
	public static final HeartbeatRequest.Helper HeartbeatHelper = HeartbeatRequest.Helper
			.GetNew("QuotationHeartbeatHelper");

	private final static String TAG = "QuotationServerRequest";

	MessagePackable mSampleInfo;

	public QuotationServerRequest(final OutputStream os,
			final MessagePackable info) {
		super(os, info, true);
	}

	@Override
	public void onRequest() throws ConnectionException {
		super.onRequest();
	}

	@Override
	public ComunicationObject BuildRequest() {
		return super.BuildRequest();
	}

	public static QuotationServerRequest loginForQuotationServer(
			final LoginInfo loginInfo,
			final QuotationClient quotationClientInfo) {
		final OutputStream os = TraderApplication.getTrader()
				.getTcpClient().get_os_Q();
		// No info object is passed, so the overriding onRequest reads the reply itself through
		// getResultNode.
		QuotationServerRequest request = new QuotationServerRequest(os, null) {
			public void onRequest() throws ConnectionException {
				super.onRequest();
				try {
					Node node = this.getResultNode();
					// A missing or error reply is only logged. setAuthenticated is not called and
					// no exception is thrown.
					if (node == null || ErrorResult.isErrorNode(node)) {
						Log.e(TAG, "loginForQuotationServer Failed!");
					} else {
						// The client is marked authenticated before the session is read, so a
						// later parse failure still leaves it marked.
						quotationClientInfo.setAuthenticated(true);
						String session = MyDom.getString(getResultNode(node,
								"Session"));
						// A non-empty Session element supplies the session id directly; without
						// one, the whole reply is parsed into the client object instead.
						if (!MyStringHelper.isNullOrEmpty(session)) {
							quotationClientInfo.setSessionId(session);
						} else {
							quotationClientInfo.parserXml(node);
						}
						Log.d(TAG, "loginForQuotationServer Success");
					}
				} catch (Exception e) {
					Log.e(TAG, "GetTopListByLoginName", e);
					// Failures while reading the reply are logged and rethrown as
					// ConnectionException.
					throw new ConnectionException(e);
				}
			}

			public ComunicationObject BuildRequest() {
				this.methods = "Login";
				// A fresh Arguments element is built on each call, so repeated builds do not add
				// the children twice.
				this.arguments = new Element("Arguments");
				this.arguments.appendChild(XmlElementHelper.create("userId",
						quotationClientInfo.getUserId().toString()));
				this.arguments.appendChild(XmlElementHelper.create("clientId",
						quotationClientInfo.getClientId().toString()));
				this.arguments.appendChild(XmlElementHelper.create("appType",
						"10"));
				this.arguments.appendChild(XmlElementHelper.create("watchword",
						quotationClientInfo.PopWatchWord()));
				this.arguments.appendChild(XmlElementHelper.create(
						"instrumentAndQuotePolicyIDs",
						quotationClientInfo.getInstrumentQuotePolicyIDArray()));
				this.arguments.appendChild(XmlElementHelper.create(
						"containsMilSInQuotationTime", "false"));
				return super.BuildRequest();
			}
		};
		return request;
	}

	public static QuotationServerRequest createQuotationHeartbeatRequest() {
		final OutputStream os = TraderApplication.getTrader()
				.getTcpClient().get_os_Q();
		QuotationServerRequest request = new QuotationServerRequest(os, null) {

			@SuppressWarnings("unused")
			public void onRequest() throws ConnectionException {
				try {
					ComunicationObject command = this.BuildRequest();
					// A null command ends the call quietly, with no signal registered and nothing
					// written.
					if (command == null) {
						Log.d(TAG,
								"QuotationHeartbeatRequest :command == null -> request end.");
						return;
					}

					String invkID = command.getInvokeID();
					signal = SignalHelper.Add(invkID);
					byte[] content = PacketBuilder.Build(command, PackageHead.FLAG_HEARTBEAT);
					Log.i(TAG, "QuotationHeartbeatRequest packet.length ="
							+ content.length + " packet = [" + content[0] + ","
							+ content[1] + "," + content[2] + "," + content[3]
							+ "," + content[4] + "," + content[5] + "]");
					// Uses the same lock on the shared stream as the other writers, so packet
					// bytes do not mix.
					synchronized (this.stream) {
						this.stream.write(content);
						this.stream.flush();
					}
					Log.d(TAG, "QuotationHeartbeatRequest end.");
				} catch (Exception e) {
					// Any failure in building, registering or writing surfaces as one
					// ConnectionException.
					throw new ConnectionException(
							"QuotationHeartbeatRequest.onRequest()", e);
				}
			}

			public ComunicationObject BuildRequest() {
				this.methods = null;
				return super.BuildRequest();
			}
		};
		return request;
	}

	public static QuotationServerRequest createUpdateInstrumentRequest(
			final QuotationClient quotationClientInfo) {
		final OutputStream os = TraderApplication.getTrader()
				.getTcpClient().get_os_Q();
		QuotationServerRequest request = new QuotationServerRequest(os, null) {
			public void onRequest() throws ConnectionException {
				super.onRequest();
				try {
					Node node = this.getResultNode();
					// The reply only decides which log line is written; a failed update does not
					// throw.
					if (node == null || ErrorResult.isErrorNode(node)) {
						Log.e(TAG, "QuotationServer UpdateInstrument Failed!");
					} else {
						Log.d(TAG, "QuotationServer UpdateInstrument Success");
					}
				} catch (Exception e) {
					Log.e(TAG, "QuotationServer UpdateInstrument", e);
					throw new ConnectionException(e);
				}
			}

			public ComunicationObject BuildRequest() {
				this.methods = "UpdateInstrumentForQuotation";
				this.arguments = new Element("Arguments");
				this.arguments.appendChild(XmlElementHelper.create(
						"InstrumentQuotePolicyIdArray",
						quotationClientInfo.getInstrumentQuotePolicyIDArray()));
				this.arguments.appendChild(XmlElementHelper.create("userId",
						quotationClientInfo.getUserId().toString()));
				return super.BuildRequest();
			}
		};
		return request;
	}

	public static QuotationServerRequest createRecoverRequest(
			final CustomerSetting customerSetting) {
		final OutputStream os = TraderApplication.getTrader()
				.getTcpClient().get_os_Q();
		// customerSetting is passed as info, unlike the other factories, which pass null.
		QuotationServerRequest request = new QuotationServerRequest(os,
				customerSetting) {
			public void onRequest() throws ConnectionException {
				super.onRequest();
				try {
					Node node = this.getResultNode();
					// A null or error reply leaves the quotation status unchanged; only a readable
					// reply switches it.
					if (node != null && !ErrorResult.isErrorNode(node)) {
						Node containerNode;
						boolean content_result = false;
						containerNode = this.getResultNode(node,
								"content_result");
						content_result = MyDom.parseBool(containerNode);
						// A content_result of true sets the status to Normall and false sets
						// Unavailable, and the log line follows the same choice.
						TraderApplication
								.getTrader()
								.getTcpClient()
								.setQuotationStatus(
										content_result ? EnumFlags.TcpStatus.Normall
												: EnumFlags.TcpStatus.Unavailable);

						TraderLog.i("TCP_Recover",
								content_result ? "QuotationServerRequest Success"
										: "QuotationServerRequest Failed");
					}
				} catch (Exception e) {
					TraderLog.e("TCP_Recover",
							"QuotationServerRequest " + e.getMessage(), e);
					throw new ConnectionException(e);
				}
			}

			public ComunicationObject BuildRequest() {
				this.methods = "Recover";
				this.arguments = new Element("Arguments");
				return super.BuildRequest();
			}
		};
		// This is set on the instance after construction and before onRequest runs, so only
		// Recover requests get a wait of 30000.
		request.SignalWaitTime = 30000L;
		return request;
	}
}
