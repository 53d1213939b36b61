/*
 * Links a unit to an MQTT broker through the Paho Android client. connect(DQUnit) accepts only
 * units holding a SerialHardwareId handle, parks the unit in pendingSession and builds a fresh
 * client; the asynchronous connect result then promotes it to session, or a 10-second timer
 * disconnects it. The callbacks share client, session and pendingSession: subscribe needs a live
 * session, each incoming message is passed on as text bytes, and disconnect results or a lost
 * connection clear the session and notify the listener.
 */
package com.dralelix.sdk.core;

import android.os.Handler;

import com.dralelix.sdk.util.Logger;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

class MqttHardwareModule extends HardwareModule implements MqttCallback, IMqttActionListener {

	/**
	 * Broker every connect goes to; a setting of the SDK.
	 */
	static String brokerUrl = "tcp://mqtt-broker.example:1883";

	/**
	 * Account every connect logs in with; a setting of the SDK.
	 */
	static String brokerUserName = "MQTT_USERNAME";
	static String brokerPassword = "MQTT_PASSWORD";

	private MqttAndroidClient client;
	private DQUnit pendingSession = null;
	private DQUnit session = null;
	private TransportType type = TransportType.Mqtt;
	/**
	 * new Handler() binds to the looper of the thread that creates the module, so the connect
	 * timeout runs on that thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Fires only if no connect result arrived; disconnect() then sends a request whose success
	 * reports pendingSession as disconnected, since session is still null.
	 */
	private Runnable connectTimeout = new Runnable() {
		public void run() {
			disconnect( pendingSession );
		}
	};

	/**
	 * Builds a new client on every call, after letting the previous one go. Returns true once the
	 * request is issued, not once connected.
	 */
	private boolean connect() {
		try {
			// The previous client, if any, is disconnected when connected and unregistered before
			// the field is overwritten.
			if ( client != null ) {
				if ( client.isConnected() ) client.disconnect();
				client.unregisterResources();
			}
			client = new MqttAndroidClient( CoreRegistry.MAIN_INSTANCE.getContext(), brokerUrl, MqttClient.generateClientId() );
			MqttConnectOptions options = new MqttConnectOptions();
			options.setUserName( brokerUserName );
			options.setPassword( brokerPassword.toCharArray() );
			int timeoutSec = 10;

			options.setCleanSession( true );
			options.setKeepAliveInterval( 10 );
			client.setCallback( this );
			client.connect( options,"connect", this );

			// The timer starts only after the request is issued; both connect outcomes, in
			// onSuccess and onFailure, remove it.
			handler.postDelayed( connectTimeout, timeoutSec * 1000 );

			return true;
		} catch ( Exception e ) {
			e.printStackTrace();
			return false;
		}
	}

	private boolean disconnect() {
		if ( client == null ) return false;
		try {
			client.disconnect("disconnect", this);
			return true;
		} catch ( MqttException e ) {
			e.printStackTrace();
			return false;
		}
	}

	boolean subscribe( String[] topics ) {
		// Returns false until a connect has succeeded; true only means the request was issued, and
		// a later failure arrives in onFailure as a subscribe error.
		if ( client == null || session == null || !client.isConnected() ) return false;
		// Topics are scoped by object id. Example: object "abc" and topic "status" give
		// "abc/status".
		String scope = session.objectId + "/";
		String[] topicArray =  new String[topics.length];
		int[] qualityArray = new int[topics.length];
		for ( int i = 0; i < topics.length; i++ ) {
			topicArray[i] = scope + topics[i];
			qualityArray[i] = 0; // Best Effort
		}
		try {
			client.subscribe( topicArray, qualityArray, "subscribe", this);
		} catch ( MqttException e ) {
			Logger.warn( "MqttHardwareModule", "Subscribe error: " + e.getMessage() );
			listener.onError( this, session, new DqError( Integer.MAX_VALUE, e.getMessage() ) );
			return false;
		}
		return true;
	}

	@Override
	public boolean connect(DQUnit session) {
		// Asking again for the unit already pending or connected does nothing; any other unit
		// replaces pendingSession and the client is rebuilt.
		if ( pendingSession == session || this.session == session ) return false;
		boolean hasSerial = false;
		for ( UnitHandle handle : session.handles ) {
			if ( handle instanceof SerialHardwareId ) {
				hasSerial = true;
				break;
			}
		}
		if ( !hasSerial ) return false;
		pendingSession = session;
		session.codec = new IdentityCodec();
		return connect();
	}

	@Override
    public boolean disconnect( DQUnit session ) {
		// Acts on the single client; the unit reported later comes from session, else
		// pendingSession.
		return disconnect();
	}

	@Override
    public boolean send( DQUnit session, byte[] data ) {
		return false;
	}

	@Override
    public Integer getModuleId() {
		// Same id as MqttDiscoverer.getId.
		return 3;
	}

	@Override
    public boolean isAvailable() {
		return true;
	}

	@Override
    public TransportType getLinkInfo() {
		return type;
	}

	@Override
	public boolean receive(DQUnit session, byte[] data) {
		return false;
	}

	/**
	 * Outcome of the connect, disconnect and subscribe requests, told apart by their user context.
	 */
	@Override
	public void onSuccess( IMqttToken token ) {
		Object action = token.getUserContext();
		if ( "connect".equals( action ) ) {
			handler.removeCallbacks( connectTimeout );
			session = pendingSession;
			pendingSession = null;
			listener.onConnected( this, session );
		} else if ( "disconnect".equals( action ) ) {
			// A disconnect before connect succeeded, as from the timeout, has only pendingSession,
			// so that unit is the one reported.
			DQUnit unit = session != null ? session : pendingSession;
			session = null;
			pendingSession = null;
			listener.onDisconnected( this, unit );
		}
	}

	@Override
	public void onFailure( IMqttToken token, Throwable exception ) {
		Object action = token.getUserContext();
		Logger.warn( "MqttHardwareModule", action + " error: " + exception.getMessage() );
		// A failed disconnect is only logged and leaves both session fields as they are.
		if ( "connect".equals( action ) ) {
			handler.removeCallbacks( connectTimeout );
			DQUnit unit = pendingSession;
			pendingSession = null;
			listener.onError( this, unit, new DqError( Integer.MAX_VALUE, exception.getMessage() ) );
		} else if ( "subscribe".equals( action ) ) {
			listener.onError( this, session, new DqError( Integer.MAX_VALUE, exception.getMessage() ) );
		}
	}

	/**
	 * Hands on "objectId/propertyId/value": the topic is "objectId/propertyId", the payload the
	 * value text.
	 */
	@Override
	public void messageArrived( String topic, MqttMessage message ) {
		// Example: topic "abc/temp" with payload "21" becomes the bytes of "abc/temp/21"; the
		// payload is decoded and re-encoded with the platform default charset.
		listener.onDataReceived( this, session, ( topic + "/" + new String( message.getPayload() ) ).getBytes() );
	}

	@Override
	public void connectionLost( Throwable cause ) {
		// pendingSession is left as it is; only the connected unit is cleared and reported.
		DQUnit unit = session;
		session = null;
		listener.onDisconnected( this, unit );
	}

	/**
	 * Nothing is ever published, so no delivery is awaited.
	 */
	@Override
	public void deliveryComplete( IMqttDeliveryToken token ) {
		Logger.debug( "MqttHardwareModule", "deliveryComplete" );
	}

}
