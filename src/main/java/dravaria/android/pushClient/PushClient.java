/*
 * Runs one push-server session over a TCP socket: connectAsync opens the socket, through a SOCKS
 * proxy when one is configured, starts a MessageListener thread and sends a ConnectMessage. The
 * server's ConnectConfirmation moves the state to STATE_ONLINE and fixes compression and
 * encryption for the session. Each frame starts with one leading byte, usually followed by a
 * 4-byte little-endian length and a UTF-16 XML body. The listener answers heartbeats and turns
 * bodies into PushMessage objects for handlePushMessage, which tracks login, acknowledges messages
 * and feeds the MessageHandler. Outcomes reach the app as numbered push intents, and a lost
 * connection can reconnect and log in again.
 */
package dravaria.android.pushClient;

import android.os.Bundle;
import android.util.Log;

import dravaria.android.aMobis.dualClient.ApplicationLog;
import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.dualClient.ProxySettings;
import dravaria.android.aMobis.util.DateHelpers;
import dravaria.android.aMobis.util.StringHelpers;
import dravaria.android.aMobis.util.kXML.kXMLElement;
import dravaria.android.pushClient.protokol.AutomaticMessage;
import dravaria.android.pushClient.protokol.Confirmation;
import dravaria.android.pushClient.protokol.ConnectConfirmation;
import dravaria.android.pushClient.protokol.ConnectMessage;
import dravaria.android.pushClient.protokol.LoginConfirmation;
import dravaria.android.pushClient.protokol.LoginMessage;
import dravaria.android.pushClient.protokol.PushMessage;
import dravaria.android.pushClient.protokol.PushMessageTypes;
import dravaria.android.pushClient.protokol.SimpleMessage;
import dravaria.android.pushClient.protokol.TextMessage;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;

public class PushClient extends Thread
{
	// Define Constants
	public static final String TAG = "mobis_"+PushClient.class.getSimpleName();
	/**
	 * Leading-byte codes that open each frame. sendLeadingByte writes one of the first five, and
	 * handleServerMessage checks the received byte against Heartbeat and EmptyQueue.
	 */
	public static final byte Heartbeat = 0;
	public static final byte Blank = 1;
	public static final byte Compressed = 2;
	public static final byte Encrypted = 3;
	public static final byte CompressedAndEncrypted = 4;
	public static final byte EmptyQueue = 5;
	/**
	 * Values of _connectionState. STATE_INPROGRESS lasts from the start of connectAsync until
	 * handleConnect processes the server's answer or setup fails, and only STATE_ONLINE lets
	 * sendMessageAsync write.
	 */
	public static final int STATE_OFFLINE = 1;
	public static final int STATE_ONLINE = 2;
	public static final int STATE_INPROGRESS = 3;
	public static final int RECONNECT_INTERVAL_SEC = 30;

	/**
	 * Both streams wrap the current _socket, are replaced on each connectAsync and are closed by
	 * closeSocket.
	 */
	private PrintStream _outStream;
	private DataInputStream _inputStream;
	private MessageHandler _handler;
	private boolean _authenticated;
	private int _connectionState;
	private boolean _connectError;
	private Date _connectedAt;
	private Date _lastContact;
	/**
	 * Controller-clock milliseconds of the last received heartbeat; _heartbeatCounter counts
	 * heartbeats over the client's lifetime because only the constructor sets it to zero.
	 */
	private long _lastHeartbeat;
	private int _heartbeatCounter;
	private Date _lastMessage;
	/**
	 * Set by onDisconnect so callers can read why the last session ended through hasPushException,
	 * get_pushException and get_reason; ex is null when the output stream failed.
	 */
	private Exception _pushException;
	private String _reason;
	private int _passiveListeningPort;

	/**
	 * Credentials of the last login request. They survive onDisconnect, so handleConnect can log
	 * in again after a reconnect; logoutAsync clears them.
	 */
	private String _pendingLogin;
	private String _pendingPW;
	private String _pendingCardId;
	/**
	 * Message id of the outstanding login request, compared with a Confirmation's inReplyTo in
	 * handlePushMessage to recognize the login answer.
	 */
	private String _loginRequest;
	private String _connectRequest;

	/**
	 * -1 means no logged-in user. It is set from the login confirmation's first receiver and reset
	 * to -1 on logout and disconnect.
	 */
	private int _userId = -1;
	private String _login;
	private String _foreignKey;
	private String _deviceID;
	private int _applicationID;
	private String _serverName;
	private int _port;
	/**
	 * Requested at construction, but handleConnect overwrites both from the server's answer, so
	 * after connect they reflect what the server agreed to.
	 */
	private boolean _useCompression;
	private boolean _useEncryption;
	/**
	 * Milliseconds the listener waits after each handled frame, passed to Object.wait.
	 */
	private int _interval;
	/**
	 * Decides whether a listener that ends on an error asks onDisconnect to reconnect; each
	 * connectAsync(boolean) call sets it.
	 */
	private boolean _autoConnect;
	/**
	 * Created only when encryption is requested at construction. handleConnect passes the server's
	 * public key to generateSecret, and writeMessage and readMessage build AES/GCM ciphers from
	 * it.
	 */
	private DHHandler _dhHandler;
	/**
	 * In passive mode an EmptyQueue leading byte is ignored, and login messages carry
	 * _passiveListeningPort.
	 */
	private boolean _passiveMode;
	private Socket _socket;
	private MessageListener _listener;

	public PushClient(String deviceID, int applicationID, String serverName, int port, int interval, boolean useCompression, boolean useEncryption)
	{
		// The handler lives for the whole client and receives this client via setPushClient on
		// each successful socket setup.
		_handler = new MessageHandler();
		_deviceID = deviceID;
		_applicationID = applicationID;
		_serverName = serverName;
		_port = port;
		_useCompression = useCompression;
		_useEncryption = useEncryption;
		_interval = interval;
		_heartbeatCounter = 0;
		_connectError = false;
		// Set at construction, cleared by onDisconnect and set again when the server confirms a
		// connection.
		_connectedAt = new Date(Controller.get().clock_getCurrentTimeMillis());

		if(_useEncryption)
		{
			// The key pair must exist before connectAsync so that its public key can go into the
			// ConnectMessage.
			_dhHandler = new DHHandler(768);
			_dhHandler.generateKeyPair();
		}

		_passiveMode = false;
		_authenticated = false;
		_connectionState = STATE_OFFLINE;		
	}


	/**
	 * Creates a Thread and establishes a Socket connection.
	 */
	public void connectAsync()
	{
		// Runs connectAsync(_autoConnect) on a new thread so socket setup and the connect request
		// do not block the caller; onDisconnect also reconnects through this path. The logged id
		// belongs to this PushClient thread object, not to the new Connector.
		new Connector().start();	
		Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG, "CONNECTION THREAD ID: " + getId(), TAG);
	}


	/**
	 * Initializes a socket and sends a connection message to the host.
	 * @param autoConnectOnDisconnect  Auto-connect setting stored for this session.
	 * @return 	Returns a boolean indicating if the connection message has been sent to the host.
	 * @throws 	PushException  Gets thrown when a connection is already established or in progress. 
	 */
	public boolean connectAsync(boolean autoConnectOnDisconnect) throws PushException
	{

		// refuse to connect while a connection is already established or in progress.

		Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG, "Init socket connection...", TAG);

		// A second call while a session is live or still being set up is refused with
		// PushException.
		if(_connectionState == STATE_ONLINE || _connectionState == STATE_INPROGRESS)
			throw new PushException("Please make sure to disconnect from your current PUSH session before calling ConnectAsync again.");

		_autoConnect = autoConnectOnDisconnect;

		ConnectMessage connectMessage;
		_connectionState = STATE_INPROGRESS;

		try
		{
			// hostStr is used only for logging; the socket connects through the InetSocketAddress
			// below.
			String hostStr = "socket://" + _serverName + ":" + _port;
			PrintStream printStrm = null;
			Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG, "Try to listen on socket: " + hostStr, TAG);
			ProxySettings proxySettings = Controller.get().GetProxySettings();
			// A configured proxy is used as SOCKS unless forceNoProxy is set; otherwise a direct
			// socket is created.
			if(proxySettings != null && !proxySettings.isForceNoProxy())
		    {
		    	_socket = new Socket(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(proxySettings.getHostname(), proxySettings.getPort())));
		    }
		    else
		    {
		    	_socket = new Socket();
		    }
			InetSocketAddress inetAdr = new InetSocketAddress(_serverName, _port);
			// A connect timeout of 10 000 ms surfaces as an IOException and is handled by the
			// catch below.
			_socket.connect(inetAdr, 10 * 1000); //Create socket, connect with 10 seconds timout.
			_socket.setKeepAlive(true);
			printStrm = new PrintStream(_socket.getOutputStream());
			_outStream = printStrm;
			_inputStream = new DataInputStream(_socket.getInputStream());
			// The listener is started before the ConnectMessage is written. While the state is
			// still STATE_INPROGRESS, it reads the next frame as the connect confirmation.
			_listener = new MessageListener(_interval);
			_listener.start();
			_handler.setPushClient(this);
		}
		catch (SecurityException sec) {
			Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Warn, TAG, "Security Exception on connecting Push Client! " + sec.toString(),
					StringHelpers.StacktraceToString(sec));
			Controller.get().getIntentSender().sendPushIntent(25, 
					Controller.get().getIntentSender().generateSimpleBundle("error", sec.getMessage()));
			_connectError = true;
			_connectionState = STATE_OFFLINE;
			return false; // STOP STUFF, DO NOT TRY TO CALL STUFF OFF STREAM !!
		}
		catch (UnknownHostException unkHost) {
			Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Warn, TAG, "Unknown Host Exception on connecting Push Client! " + unkHost.toString(),
					StringHelpers.StacktraceToString(unkHost));
			Controller.get().getIntentSender().sendPushIntent(25, 
					Controller.get().getIntentSender().generateSimpleBundle("error", unkHost.getMessage()));
			_connectError = true;
			_connectionState = STATE_OFFLINE;
			return false; // STOP STUFF, DO NOT TRY TO CALL STUFF OFF STREAM !!
		} 
		catch (IOException io) {
			Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Warn, TAG, "IO Exception on connecting Push Client! " + io.toString(),
					StringHelpers.StacktraceToString(io));
			Controller.get().getIntentSender().sendPushIntent(25, 
					Controller.get().getIntentSender().generateSimpleBundle("error", io.getMessage()));
			_connectError = true;
			_connectionState = STATE_OFFLINE;
			return false; // STOP STUFF, DO NOT TRY TO CALL STUFF OFF STREAM !!
		} 
		catch (Exception ex)
		{
			Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG, "Unknown Exception on connecting Push Client! " + ex.toString(),
					StringHelpers.StacktraceToString(ex));
			Controller.get().getIntentSender().sendPushIntent(25, 
					Controller.get().getIntentSender().generateSimpleBundle("error", ex.getMessage()));
			_connectError = true;
			_connectionState = STATE_OFFLINE;
			return false; // STOP STUFF, DO NOT TRY TO CALL STUFF OFF STREAM !!
		}


		connectMessage = new ConnectMessage(); 
		connectMessage.get_sender().set_DeviceID(_deviceID);
		connectMessage.get_sender().set_appID(_applicationID);    
		// IMEI and IMSI come from the Controller's device data and are sent with the connect
		// request.
		connectMessage.set_imei(Controller.get().device_getDD()._phoneImei);
		connectMessage.set_imsi(Controller.get().device_getDD()._simCardImsi);

		// The client's public key goes out only when encryption was requested; the server's
		// ConnectConfirmation turns encryption on only if it returns a key of its own.
		if(_useEncryption)
			connectMessage.set_encPublicKey(_dhHandler.getPublicKey());

		connectMessage.set_useCompression(_useCompression);
		connectMessage.set_clientType("AD");

		Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG, "ConnectMessage init!", TAG);

		try 
		{		
			_connectRequest = connectMessage.get_id(); //Remember MessageID (ConnectID).
			// Leading byte and body are written without the PushClient monitor. sendMessageAsync
			// refuses to send while the state is STATE_INPROGRESS, and handleServerMessage sends
			// no heartbeat replies in that state.
			sendLeadingByte(false); //Send leading byte before writing anything to the stream
			writeMessage(connectMessage);		
			Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG, "MESSAGE DELIVERED!", TAG);
		} 
		catch (Exception e) {
			Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Warn, TAG, e.toString(), StringHelpers.StacktraceToString(e));
			_connectionState = STATE_OFFLINE;
			return false;
		}
		// _lastContact records only the time the connect request went out.
		_lastContact = new Date(Controller.get().clock_getCurrentTimeMillis());
		return true;
	}


	/**
	 * Records a LoginMessage id together with the pending user and card id, then returns true; it
	 * throws PushException when a login is already active.
	 */
	public boolean login(String user, String pw, String cardId, long delayTime) throws PushException 
	{
		if(_authenticated)
			throw new PushException("Please make sure to Logout from your current PUSH session before calling Login again.");

		LoginMessage loginMessage = new LoginMessage(user, pw, cardId);
		_loginRequest = loginMessage.get_id();
		_pendingLogin = user;
		_pendingCardId = cardId;

		if(_passiveMode)
			loginMessage.setPort(_passiveListeningPort);

		return true;
	}

	/**
	 * Waits for a running connect attempt, then sends a LoginMessage. The result arrives later as
	 * a Confirmation handled in handlePushMessage, and send errors, including "Client not
	 * online!", are only logged.
	 */
	public void loginAsync(String user, String pw, String cardId) throws PushException
	{
		if(_authenticated)
			throw new PushException("Please make sure to Logout from your current PUSH session before calling LoginAsync again.");

		try 
		{
			// Polls every 100 ms while a connect is in progress. A failed connect also sets
			// STATE_OFFLINE and ends the loop, and the send below then fails and is logged.
			while(_connectionState == STATE_INPROGRESS)
			{
				synchronized (this) 
				{
					this.wait(100);
				}
			}
		} 
		catch (Exception e) 
		{
			Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Warn, TAG, e.toString(), StringHelpers.StacktraceToString(e));
		}

		// Id and credentials are stored before sending so that a confirmation arriving on the
		// listener thread can be matched, and so handleConnect can repeat the login after a
		// reconnect.
		LoginMessage loginMessage = new LoginMessage(user, pw, cardId);
		_loginRequest = loginMessage.get_id();
		_pendingLogin = user;
		_pendingPW = pw;
		_pendingCardId = cardId;	


		if(_passiveMode)
			loginMessage.setPort(_passiveListeningPort);

		try 
		{
			Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG, "LOGIN REQUEST FOR USER " + user, TAG);
			sendMessageAsync(loginMessage);
		} 
		catch (Exception e) 
		{
			Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Warn, TAG, e.toString(), StringHelpers.StacktraceToString(e));
		}
	}

	/**
	 * Each of the four request helpers sends a bare SimpleMessage of its type and throws
	 * PushException when the client is not online or the write fails.
	 */
	public void sendGetConnectionListAsync() throws PushException
	{
		sendMessageAsync(new SimpleMessage(PushMessageTypes.GetConnectionList));
	}

	public void sendGetUserListAsync() throws PushException
	{
		sendMessageAsync(new SimpleMessage(PushMessageTypes.GetUserList));
	}

	public void sendGetConnectionListWithUpdatesAsync() throws PushException
	{
		sendMessageAsync(new SimpleMessage(PushMessageTypes.GetConnectionListWithUpdates));
	}

	public void sendGetPortfolioAsync() throws PushException
	{
		sendMessageAsync(new SimpleMessage(PushMessageTypes.GetPortfolio));
	}

	/**
	 * Clearing the pending credentials first keeps handleConnect from logging in again after a
	 * later reconnect. sendMessageAsync resets the local login state once the Logout message is
	 * written.
	 */
	public void logoutAsync() throws PushException
	{  
		_pendingLogin = null;
		_pendingPW = null;
		_pendingCardId = null;
		sendMessageAsync(new SimpleMessage(PushMessageTypes.Logout));
	}

	/**
	 * Ends the session from the caller's side: it stops the listener, closes the socket, marks the
	 * client offline, drops any login and sends push intent 27. finish runs before closeSocket, so
	 * the listener is already not alive when its read fails.
	 */
	public void disconnectAsync() 
	{
		if (_listener != null && _listener.alive) {
			_listener.finish();
		}

		closeSocket(); // Force Disconnect from PUSH and close socket.
		_connectionState = STATE_OFFLINE;
		if(isAuthenticated())
		{
			_authenticated = false;
			_login = null;
			_userId = -1;
		}
		Controller.get().getIntentSender().sendPushIntent(27, null);

	}

	/**
	 * Each step has its own try, so one failure still lets the rest run. Shutting down input first
	 * makes further reads on the socket return end of stream.
	 */
	private void closeSocket()
	{
		try{
			if (_socket != null)
			{
				_socket.shutdownInput();
			}
		}catch(Exception e) {
			Log.w(TAG, "", e);
		}
		try{
			if (_outStream != null)
			{
				_outStream.close();
			}
		}catch(Exception e){
			Log.w(TAG, "", e);
		}
		try {
			if (_inputStream != null)
			{
				_inputStream.close();
			}
		} catch(Exception e) {
			Log.w(TAG, "", e);
		}
		try {
			if (_socket != null)
			{
				_socket.close();
			}
		} catch(Exception e) {
			Log.w(TAG, "", e);
		}
	}


	/**
	 * Teardown for server-side or stream failures: it records the reason and exception, clears the
	 * login, goes offline, sends push intent 27, closes the socket, stops the listener and, when
	 * asked, starts a new Connector through connectAsync(). Pending credentials are kept, so the
	 * reconnect logs in again.
	 */
	private void onDisconnect(String reason, Exception ex, boolean autoReconnect)
	{
		_reason = reason;
		_pushException = ex;

		_login = null;
		_userId = -1;
		if(isAuthenticated()) 
			_authenticated = false;

		_connectionState = STATE_OFFLINE;
		try {
			Controller.get().getIntentSender().sendPushIntent(27, null);
		} catch (Exception ex2) {
			Log.e(TAG, "PushClient Error in onDisconnect.", ex2);
		}
		closeSocket();
		// A null _connectedAt marks that no session exists until handleConnect sets it again.
		_connectedAt = null;	

		// When called from the listener's own catch block, the listener is already not alive, so
		// finish only wakes any waiter.
		_listener.finish(); // Shut down Listener Thread.

		if(autoReconnect)
			connectAsync();
	}    	 


	/**
	 * Reader thread for one socket: each pass blocks for one leading byte, handles the whole frame
	 * through handleServerMessage, then waits up to interval ms or until finish wakes it.
	 */
	public class MessageListener extends Thread
	{
		private long interval;
		private boolean alive = true;

		public MessageListener(long interval)
		{
			this.interval = interval;
		}

		public void run()
		{
			try
			{
				while (this.alive)
				{
					try 
					{
						// A write error recorded by the PrintStream ends the listener through the
						// catch below, the same way a read failure does.
						if(_outStream.checkError()) throw new Exception("OUTSTREAM ERROR.");

						Log.d(TAG, "MessageListener listening on port " + _port + " for new Messages...");
						byte b = 0x00;
						// Blocks until the server sends a byte; end of stream throws an
						// IOException, which leaves the loop through the catch.
						b = readExactLength(_inputStream, 1)[0];
						Log.d(TAG, "new Data can be read from Server!");
						Log.d(TAG, "LISTENER READ LEADING BYTE: " + b);
						handleServerMessage(b);
						// The wait is on the listener object, the same monitor finish notifies, so
						// a disconnect need not wait out the full interval.
						synchronized(this)
						{
							this.wait(this.interval); 
						}

					} catch (Exception ex) { 					// Exception Handler
						// A listener ended by disconnectAsync is no longer alive and does not reconnect.
						boolean reconnect = this.alive && _autoConnect;
						this.alive = false;
						try							
						{
							Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Warn, TAG, "PUSHERROR: Server closed connection!" + ex.toString(), StringHelpers.StacktraceToString(ex));
						}
						catch(Exception ex2)
						{
							Log.w(TAG, "PUSHERROR: Server closed connection!", ex);
						}
						// Runs on this listener thread. With reconnect true it starts a Connector,
						// which creates a new MessageListener, while this one ends at the next
						// loop check.
						onDisconnect("Disconnected by Server", ex, reconnect);						
					}
				}
				Log.d(TAG, "MessageListener finished!");
			}
			catch(Exception e) {
				Log.w(TAG, e);// General Exception Handler.
			}
		}


		/**
		 * Synchronized because notify requires holding the listener's monitor; with alive false,
		 * run leaves its loop after the current pass.
		 */
		public synchronized void finish()
		{
			this.alive = false;
			this.notify(); 
		}
	}



	/**
	 * Handles the rest of one frame after its leading byte. In passive mode EmptyQueue has no body
	 * and returns at once. During STATE_INPROGRESS the frame is read plain and must be the
	 * ConnectConfirmation. After that, a Heartbeat is answered and any other byte is read with the
	 * negotiated encryption and compression.
	 */
	public void handleServerMessage(byte leadingByte) throws IOException
	{
		if (leadingByte == EmptyQueue && _passiveMode == true)
			return;			

		if(_connectionState == STATE_INPROGRESS)
		{
			try 
			{
				// The connect confirmation is read without decryption or decompression because the
				// secret and compression choice come from this very message. Any other message
				// type here fails the cast and is only logged.
				PushMessage serverMsg = getMessage(readMessage(false, false));
				if(serverMsg != null)
					handleConnect((ConnectConfirmation)serverMsg);
			} catch (Exception e) {
				Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Warn, TAG, e.toString(), StringHelpers.StacktraceToString(e));
			}
		}
		else
		{
			// A heartbeat carries no length or body. The reply is a single Heartbeat byte, written
			// under the same monitor as sendMessageAsync so it cannot land inside another frame.
			if(leadingByte == Heartbeat)
			{
				_heartbeatCounter++;
				Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG, "HEARTBEAT READ! TOTAL: " + _heartbeatCounter, TAG);
				_lastHeartbeat = Controller.get().clock_getCurrentTimeMillis();
				synchronized(this)
				{
					sendLeadingByte(true);
					_outStream.flush();
					Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG, "HEARTBEAT SEND TO SERVER!", TAG);
				}
			}
			else
			{
				PushMessage serverMsg;

				try 
				{
					// Any failure while reading or parsing the body is logged and the frame is
					// dropped; the listener keeps running.
					serverMsg = getMessage(readMessage(_useEncryption, _useCompression));
				} 
				catch (Exception e) 
				{
					Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Warn, TAG, e.toString(), StringHelpers.StacktraceToString(e));
					return;
				}

				// getMessage returns null when the XML has no MessageType typename, and such
				// frames are ignored.
				if(serverMsg != null)
					handlePushMessage(serverMsg);
			}
		}
	}

	/**
	 * Dispatches one parsed message. It stamps the receiver with the local time, passes
	 * AutomaticMessage straight to the handler and handles Confirmations that answer the pending
	 * login. For any other message it sends push intent 24 with the message details and replies
	 * with an "Ok" Confirmation. Every message reaches the MessageHandler.
	 */
	public void handlePushMessage(PushMessage msg)
	{
		// getReceiver gets the client's current identity; a null result leaves the message
		// unstamped.
		PushMessage.Address receiver = msg.getReceiver(_login, _userId, _applicationID, _deviceID);

		if(receiver != null)
			receiver.set_time(DateHelpers.generate_CultureInvariant_String(new Date(Controller.get().clock_getCurrentTimeMillis())));

		if(msg instanceof AutomaticMessage)
		{
			_handler.handleMessageAsync(msg);
		}
		else
		{
			if(msg instanceof Confirmation)
			{
				// Only a confirmation whose inReplyTo equals the stored login request id changes
				// login state; other confirmations just go to the handler.
				if(_loginRequest != null && msg.get_inReplyTo().equals(_loginRequest))
				{
					if(((Confirmation) msg).get_result().equals("Ok"))
					{
						_login = _pendingLogin;						
						// The user id comes from the first receiver, and a Confirmation answering
						// a login is cast to LoginConfirmation to read the foreign key.
						_userId = msg.get_receivers().firstElement().get_userId();
						_foreignKey = ((LoginConfirmation) msg).getForeignKey();

						Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG, "LOGIN SUCCESSFULL!", TAG);
						_authenticated = true;						
						Controller.get().getIntentSender().sendPushIntent(23, null);
					}
					else
					{
						// A non-Ok result clears the identity but leaves _authenticated unchanged
						// and keeps the pending credentials, so the next reconnect tries the same
						// login again.
						_login = null;
						_userId = -1;
					}
				}
			}
			else
			{
				// Bundle keys: "required" holds the message type, text messages add body and
				// subject, and sender login, user id and app id are added when a sender is
				// present.
				Bundle pushBundle = new Bundle();							
				pushBundle.putString("required", msg.getType().toString());
				if(msg.getType() == PushMessageTypes.TextMessage)
				{
					TextMessage tm = (TextMessage) msg;
					pushBundle.putString("MESSAGE_BODY", tm.get_body());					
					pushBundle.putString("MESSAGE_SUBJECT", tm.get_subject());					
				}
				if(msg.get_sender() != null)
				{
					pushBundle.putString("MESSAGE_SENDER_LOGIN", msg.get_sender().get_login());					
					pushBundle.putInt("MESSAGE_SENDER_USERID", msg.get_sender().get_userId());					
					pushBundle.putInt("MESSAGE_SENDER_APPID", msg.get_sender().get_appID());					
				}
				Controller.get().getIntentSender().sendPushIntent(24, pushBundle);
				try
				{
					// A failed acknowledgement is logged and does not stop delivery to the
					// handler.
					sendMessageAsync(new Confirmation(msg, "Ok"));
				}
				catch(Exception e)
				{
					Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Warn, TAG, e.toString(), StringHelpers.StacktraceToString(e));
				}
			}
			_handler.handleMessageAsync(msg);
		}
		// Updated for every dispatched message, automatic ones included.
		_lastMessage = new Date(Controller.get().clock_getCurrentTimeMillis());
	}	

	/**
	 * Applies the server's answer to the connect request. Compression follows the server's flag,
	 * and encryption is on exactly when the server returned a public key. The client then goes
	 * online, sends push intent 22 and, if credentials are pending from a previous login, logs in
	 * again.
	 */
	private void handleConnect(ConnectConfirmation confirmation)
	{
		_useCompression = confirmation.is_useCompression();
		Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG, "SERVERMESSAGE: " + confirmation.get_result(), TAG);

		_useEncryption = confirmation.get_encPublicKey() != null;

		if (_useEncryption)
			_dhHandler.generateSecret(confirmation.get_encPublicKey()); // Compute agreed shared key with the PushServer to be used to encrypt messages.

		// The flags and secret are set before STATE_ONLINE because sendMessageAsync only writes
		// once the state is online and then relies on them.
		_connectedAt = new Date(Controller.get().clock_getCurrentTimeMillis());
		_connectionState = STATE_ONLINE;
		Controller.get().getIntentSender().sendPushIntent(22, null);

		// loginAsync runs on the listener thread here; its wait loop passes at once because the
		// state is already STATE_ONLINE.
		if(_pendingLogin != null)
		{
			try 
			{
				//Reconnect and Login with stored credetials
				loginAsync(_pendingLogin, _pendingPW, _pendingCardId);
			} catch (PushException e) {
				Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Warn, TAG, e.toString(), StringHelpers.StacktraceToString(e));
			}
		}
	}


	/**
	 * Chooses the frame's leading byte from the current flags. If the PrintStream is in error
	 * state, it calls onDisconnect with reconnect and returns without writing a byte.
	 */
	private void sendLeadingByte(boolean heartbeat)
	{
		if(_outStream.checkError())
		{
			Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Warn, TAG, "OUTSTREAM ERROR - Push client needs reinit!", TAG);
			onDisconnect("OUTSTREAM CLOSED!", null, true);
			return;
		}

		if(heartbeat)
		{
			_outStream.write(Heartbeat);
		}
		else
		{
			// Mapping: both flags give CompressedAndEncrypted (4), encryption alone gives
			// Encrypted (3), compression alone gives Compressed (2), and neither gives Blank (1).
			if(_useCompression && _useEncryption)
				_outStream.write(CompressedAndEncrypted);
			else if (_useEncryption)
				_outStream.write(Encrypted);
			else if (_useCompression)
				_outStream.write(Compressed);
			else
				_outStream.write(Blank);
		}
	}

	/**
	 * Stamps the sender fields with this client's identity, then writes the leading byte and body
	 * as one unit under the PushClient monitor. A Logout message clears login state and sends push
	 * intent 26 as soon as it is written, without waiting for a server reply. Every failure is
	 * logged and rethrown as PushException.
	 */
	public void sendMessageAsync(PushMessage msg) throws PushException
	{
		if(_connectionState != STATE_ONLINE)
			throw new PushException("Client not online!");
		try 
		{
			msg.get_sender().set_appID(_applicationID);
			msg.get_sender().set_DeviceID(_deviceID);
			msg.get_sender().set_login(_login);
			msg.get_sender().set_userId(_userId);
			if(_outStream.checkError()) throw new Exception("OUTSTREAM ERROR");

			synchronized(this)
			{
				sendLeadingByte(false);
				writeMessage(msg);

				if(msg.getType() == PushMessageTypes.Logout)
				{
					_login = null;
					_userId = -1;
					_authenticated = false;
					Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG, "LOGOUT SUCCESSFULL!", TAG);
					Controller.get().getIntentSender().sendPushIntent(26, null);
				}
			}
		} catch (Exception e) {
			Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Warn, TAG, e.toString(), StringHelpers.StacktraceToString(e));
			throw new PushException(e.toString());
		}    	 
	}



	/**
	 * Serializes the message (compressed and/or encrypted as negotiated, except the connect message)
	 * and writes it to the stream, prefixed with its 4-byte little-endian length.
	 */
	private void writeMessage(PushMessage msg) throws Exception
	{    	 
		try 
		{
			ByteArrayOutputStream byteStrm = new ByteArrayOutputStream();
			try
			{
				// ConnectMessage is always written plain because the shared secret and final
				// options exist only after the server answers it.
				if(msg instanceof ConnectMessage || (!_useEncryption && !_useCompression))
					msg.Serialize(byteStrm);
				else
				{ 
					CipherOutputStream cryptStrm = null;
					GZIPOutputStream zipStrm = null;
					
					try {
						if(_useEncryption)
							cryptStrm = new CipherOutputStream(byteStrm, _dhHandler.initCipher("AES/GCM/NoPadding", Cipher.ENCRYPT_MODE));

						if(_useCompression)
						{
	
							if(_useEncryption)
								zipStrm = new GZIPOutputStream(cryptStrm);
							else
								zipStrm = new GZIPOutputStream(byteStrm);
	
							msg.Serialize(zipStrm);
							zipStrm.flush();
						}
						else if(_useEncryption)
						{
							msg.Serialize(cryptStrm);
							cryptStrm.flush();
						}
					}
					finally
					{
						// Closing the gzip stream writes its trailer and closes the cipher stream
						// beneath it. Closing a CipherOutputStream finishes the cipher, so the GCM
						// tag is in byteStrm before toByteArray reads it.
						if (zipStrm != null)
							zipStrm.close();

						if (cryptStrm != null)
							cryptStrm.close();
					} 
				}

				byte[] valBytes = byteStrm.toByteArray();

				// keep login credentials out of the log
				if(!(msg instanceof LoginMessage))
				{
					try 
					{
						// The debug copy is made by gunzipping the frame bytes, which only
						// succeeds when they are compressed and not encrypted. In every other case
						// the exception is swallowed and only the message type is logged.
						ByteArrayInputStream msgInput = new ByteArrayInputStream(valBytes);
						GZIPInputStream msgZip = new GZIPInputStream(msgInput);
						ByteArrayOutputStream msgOutput = new ByteArrayOutputStream();
						try
						{	                	
							int n;
							byte[] buffer = new byte[1024 * 8];
							while ((n = msgZip.read(buffer, 0, buffer.length)) != -1) 
							{
								msgOutput.write(buffer, 0, n);
							}
							String convertedMsg = msgOutput.toString("utf-16");
							Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG, "Sending Message: " + convertedMsg, TAG);
						}
						finally
						{
							msgZip.close();
							msgOutput.close();
						}
					} 
					catch (Exception e) 
					{            		
					}
				}
				Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG, "Sending " + msg.getType(), TAG);
				// The length prefix is little-endian. For 300 bytes (0x12C), shifts of 0, 8, 16
				// and 24 bits give 0x2C, 0x01, 0x00, 0x00.
				byte[] length = new byte[4];
				int bufLength = valBytes.length;
				for (int i = 0; i < 4; i++) 
				{
					int shift = i << 3;
					length[i] = (byte)((bufLength >> shift));
				}
				// Prefix, body and flush follow the leading byte the caller already wrote. A
				// PrintStream reports write errors only through checkError, which the callers test
				// before writing.
				_outStream.write(length, 0, length.length);
				_outStream.write(valBytes, 0, valBytes.length);
				_outStream.flush();
			}
			finally
			{        			
				byteStrm.close();
			}
		}
		catch(Exception e)
		{
			throw e;
		}
	}

	/**
	 * Decodes the body as UTF-16 text, parses it as XML and builds a message from the MessageType
	 * element's typename. Simple types become SimpleMessage, automatic types are instantiated from
	 * the automaticMessage subpackage, and all others from the protokol package by name; each then
	 * deserializes itself from that element.
	 */
	private PushMessage getMessage(byte[] messageContent) throws PushException, IOException
	{
		StringBuilder strBuilder = new StringBuilder();
		InputStreamReader streamReader = null;
		BufferedReader reader = null;
		ByteArrayInputStream byteIn = null;
		try 
		{
			byteIn = new ByteArrayInputStream(messageContent);
			streamReader = new InputStreamReader(byteIn, "utf-16");	
			reader = new BufferedReader(streamReader);
			char[] buf;        		
			buf = new char[4096];
			int len;       	

			while ((len = reader.read(buf, 0, buf.length)) != -1) 
			{
				strBuilder.append(buf, 0, len);
			}
		}
		finally
		{
			if(byteIn!=null)
			{
				byteIn.close();
			}
			if(reader!=null)
			{
				reader.close();
			}       		
			if(streamReader!=null)
			{
				streamReader.close();
			}
		}
		Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG, "SERVERMESSAGE: " + strBuilder.toString(), TAG);
		kXMLElement msgNode = new kXMLElement();
		msgNode.parseString(strBuilder.toString());
		PushMessage returnMsg = null; 

		// Without a MessageType typename, the body is only logged with its hex dump and null is
		// returned.
		if(msgNode.get_kXMLNode("MessageType") != null && msgNode.get_kXMLNode("MessageType").getProperty("typename") != null)
		{            		
			// valueOf throws IllegalArgumentException for an unknown typename. That call is
			// outside the try below, so the exception reaches the caller unwrapped.
			PushMessageTypes type = PushMessageTypes.valueOf(msgNode.get_kXMLNode("MessageType").getProperty("typename"));

			try{
				if (SimpleMessage.isSimpleMessage(type))
				{
					returnMsg = (PushMessage) (new SimpleMessage(type));
				}
				else if (AutomaticMessage.isAutomaticMessage(type))
				{
					returnMsg = (PushMessage) (Class.forName("dravaria.android.pushClient.protokol.automaticMessage." + type).newInstance());
				}
				else
				{
					// Reflection needs a public no-argument constructor. A missing class or a
					// failed deserialize is rethrown as PushException carrying the cause's
					// message.
					Class.forName("dravaria.android.pushClient.protokol." + type);
					returnMsg = (PushMessage) (Class.forName("dravaria.android.pushClient.protokol." + type).newInstance());
				}
				returnMsg.deserialize(msgNode.get_kXMLNode("MessageType"));
			} catch (Exception ex){
				throw new PushException("PUSH: Error on reading Message: " + ex.getMessage());
			}
		} 
		else 
		{
			try{
				String hexString = StringHelpers.ByteArrayToHexString(messageContent);
				String errorMessage = String.format("Invalid Server message: %s [%s]", strBuilder.toString(), hexString);
				Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG, errorMessage, TAG + ".getMessage()");        				
			}catch (Exception ex){}
		}
		return returnMsg;
	}

	/**
	 * Reads one length-prefixed body and undoes the transport encoding: it decrypts with a fresh
	 * AES/GCM cipher when asked, then gunzips when asked. The parameters shadow the fields of the
	 * same name, which lets handleServerMessage read the connect confirmation plain.
	 */
	private byte[] readMessage(boolean _useEncryption, boolean _useCompression) throws Exception
	{
		byte[] length;
		length = readExactLength(_inputStream, 4);
		int lengthInt = 0;
		for (int i = 0; i < length.length; i++) 
		{
			// Inverse of writeMessage's prefix: bytes 0x2C, 0x01, 0x00, 0x00 give 0x2C + (0x01 <<
			// 8) = 300.
			lengthInt += (length[i] & 0xff) << (i << 3);
		}
		// Bodies above 2 097 152 bytes are refused before the body array is allocated;
		// handleServerMessage catches and logs the exception.
		if(lengthInt > 2 * 1024 * 1024)
		{
			throw new Exception("Message is bigger than 2MB - Close connection.");
		}
		byte[] messageContent;		
		messageContent = readExactLength(_inputStream, lengthInt);

		if(_useEncryption)
			messageContent = _dhHandler.initCipher("AES/GCM/NoPadding", Cipher.DECRYPT_MODE).doFinal(messageContent);

		if(_useCompression)
		{
			ByteArrayInputStream byteIn = new ByteArrayInputStream(messageContent);
			GZIPInputStream zipIn = new GZIPInputStream(byteIn);
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			try
			{
				int n;
				byte[] buf = new byte[1024 * 8];

				while ((n = zipIn.read(buf, 0, buf.length)) != -1) 
				{
					byteOut.write(buf, 0, n);
				}
				return byteOut.toByteArray();
			}
			finally
			{
				zipIn.close();
				byteOut.close();
			}
		}
		else
		{
			return messageContent;
		}        	
	}

	/**
	 * Fills exactly length bytes from the stream, looping because one read may return fewer; end
	 * of stream throws IOException. A length of 0 returns an empty array after one zero-length
	 * read.
	 */
	private byte[] readExactLength(InputStream inputStream, int length) throws IOException
	{
		final byte[] b = new byte[length];
		int j = 0;
		int count;
		do
		{
			count = inputStream.read(b, j, length - j);
			if (count < 0)
				throw new IOException("End of stream reached.");
			j += count;
		}
		while (j < length && count > 0);
		return b;
	}

	/**
	 * Thread wrapper used by connectAsync(). A PushException from a live session and any other
	 * error are logged, never thrown.
	 */
	public class Connector extends Thread
	{
		public void run()
		{
			try {
				connectAsync(_autoConnect);
			}catch (Exception e) {
				try
				{
					Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Warn, TAG, e.toString(), StringHelpers.StacktraceToString(e));
				}
				catch (Exception e2)
				{
					Log.e(TAG, "Push connectAsync Error.", e2);
				}
			}
		}

	}

	public void set_serverName(String _serverName) {
		this._serverName = _serverName;
	}

	public void set_port(int _port) {
		this._port = _port;
	}


	/**
	 * Must be set before login for the listening port to be sent, and it changes how EmptyQueue
	 * frames are handled.
	 */
	public void set_passiveMode(boolean passiveMode)
	{
		_passiveMode = passiveMode;
	}

	public int get_State()
	{
		return _connectionState;
	}

	public boolean hasPushException()
	{
		return _pushException != null; 
	}

	public Exception get_pushException()
	{
		return _pushException; 
	}

	public String get_reason()
	{
		return _reason;
	}

	public synchronized boolean isAuthenticated() {
		return _authenticated;
	}

	/**
	 * Clears the identity stamped on outgoing messages without changing _authenticated or sending
	 * anything.
	 */
	public void set_Logout()
	{
		_login = null;
		_userId = -1;
	}

	public boolean hasConnectError() {
		return _connectError;
	}

	public Date get_connectedAt() {
		return _connectedAt;
	}

	public Date get_lastContact() {
		return _lastContact;
	}

	public Date get_lastMessageTime() {
		return _lastMessage;
	}

	/**
	 * Returns the same value as get_State.
	 */
	public int get_ConnectionState()
	{
		return _connectionState;
	}

	/**
	 * Registration passes through to the MessageHandler, which receives messages from
	 * handlePushMessage.
	 */
	public void RegisterPushMessageInfo(IPushMessageInfo msgInfo)
	{
		_handler.RegisterPushMessageInfo(msgInfo);    	 
	}

	public void DeregisterPushMessageInfo(IPushMessageInfo msgInfo)
	{
		_handler.DeregisterPushMessageInfo(msgInfo);    	 
	}
}
