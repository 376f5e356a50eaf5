/*
 * Mutable holder for a proxy host, a port and a flag to bypass any proxy; until they are set, the
 * host is null, the port 0 and the flag false.
 */
package dravaria.android.aMobis.dualClient;

public class ProxySettings
{
	private String _hostname;
	private int _port;
	private boolean _forceNoProxy;
	
	public ProxySettings()
	{
		_forceNoProxy = false;
	}

	public String getHostname()
	{
		return _hostname;
	}

	public void setHostname(String hostname)
	{
		_hostname = hostname;
	}

	public int getPort()
	{
		return _port;
	}

	public void setPort(int port)
	{
		_port = port;
	}

	public boolean isForceNoProxy()
	{
		return _forceNoProxy;
	}

	public void setForceNoProxy(boolean forceNoProxy)
	{
		_forceNoProxy = forceNoProxy;
	}
}
