/*
 * Carries the outcome for one sync bean, identified by its id and namespace: a response type, an
 * optional error message and exception, and a list of beans. The constructor sets the result to
 * Unknown and creates an empty list, so neither starts null, while the remaining fields start
 * null. SyncBean.CreateSyncBeanResult fills in the id and namespace.
 */
package dravaria.android.aMobis.webServiceData.sync;

import dravaria.android.aMobis.webServiceData.MobisEnumerations;

import java.util.Vector;

public class SyncBeanResult
{
    private String _id;
    private String _namespace;
    private Vector<SyncBean> _syncBeans;
    private Exception _exception;
    private MobisEnumerations.ResponseType _result;
    private String _errorMessage;

    public SyncBeanResult()
    {
        _result = MobisEnumerations.ResponseType.Unknown;
        _syncBeans = new Vector<SyncBean>();
    }

    public String get_namespace()
    {
        return _namespace;
    }
    public void set_namespace(String value)
    {
        _namespace = value;
    }

    public String get_id()
    {
        return _id;
    }
    public void set_id(String value)
    {
        _id = value;
    }

    public Exception get_exception()
    {
        return _exception;
    }
    public void set_exception(Exception value)
    {
        _exception = value;
    }

    public MobisEnumerations.ResponseType get_result()
    {
        return _result;
    }
    public void set_result(MobisEnumerations.ResponseType value)
    {
        _result = value;
    }

    public String get_errorMessage()
    {
        return _errorMessage;
    }
    public void set_errorMessage(String value)
    {
        _errorMessage = value;
    }

    public Vector<SyncBean> get_syncBeans()
    {
        return _syncBeans;
    }
    /**
     * Replaces the list reference itself, so passing null makes get_syncBeans return null.
     */
    public void set_syncBeans(Vector<SyncBean> value)
    {
        _syncBeans = value;
    }
}
