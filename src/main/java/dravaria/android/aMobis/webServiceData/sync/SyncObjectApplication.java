package dravaria.android.aMobis.webServiceData.sync;

import android.database.Cursor;

import dravaria.android.aMobis.db.DBException;
import dravaria.android.aMobis.db.MobisDB;
import dravaria.android.aMobis.dualClient.ApplicationLog.LogLevelInternal;
import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.util.DateHelpers;
import dravaria.android.aMobis.util.StringHelpers;
import dravaria.android.aMobis.util.kXML.kXMLElement;
import dravaria.android.aMobis.webServiceClient.ICallBackApplication;
import dravaria.android.aMobis.webServiceClient.aMobisService;
import dravaria.android.aMobis.webServiceData.MobisEnumerations.BeanStatus;
import dravaria.android.aMobis.webServiceData.MobisEnumerations.BeanSyncMode;
import dravaria.android.aMobis.webServiceData.MobisEnumerations.ResponseType;

import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Vector;

public class SyncObjectApplication extends SyncObjectService implements ICallBackApplication
{
	public static final String TAG = "mobis_" + SyncObjectApplication.class.getSimpleName();
	/**
	 * Marks if there is a thread that is syncing
	 */
	private boolean isSync = false;

	/**
	 * Outer key namespace, inner key bean id. An id only identifies a bean together with its
	 * namespace.
	 */
	private HashMap<String, HashMap<String, SyncBean>> _beans;
	/**
	 * Beans sent in the current request, ordered by creation date. They are read back when the
	 * request fails.
	 */
	private Vector<SyncBean> _beansInSync;

	/**
	 * Number of objects that are configured for Synchronization
	 */
	private int numConfigBeans = 0;
	private MobisDB mobisDB = null;

	public SyncObjectApplication(String fileName, aMobisService comService, Controller mis)
	{
		super(fileName, comService, mis);
		try
		{
			mobisDB = Controller.get().getMobisDB();
		}
		catch (DBException e)
		{
		 	Controller.logMessageInternal(LogLevelInternal.Error, TAG,  e.toString(), StringHelpers.StacktraceToString(e));
		}
		_beans = new HashMap<String, HashMap<String, SyncBean>>();		
	}

	// -- Object Management Start
	/**
	 * Registers the given Bean to the List and saves it
	 * 
	 * @param bean
	 *            SyncBean to be registered
	 * @throws SyncException
	 */
	public synchronized void RegisterBean(SyncBean bean) throws SyncException
	{
		RegisterBean(bean, true);
	}

	/**
	 * A bean with the same namespace and id replaces the existing entry. Every exception is caught
	 * and logged here. The SyncException from a failed Save is logged and then passed on to the
	 * caller.
	 */
	protected void RegisterBean(SyncBean bean, boolean saveBean) throws SyncException
	{
		synchronized (this)
		{
			try
			{
				HashMap<String, SyncBean> nsBeans;
				
				if (!_beans.containsKey(bean.get_namespace()))
				{
					nsBeans = new HashMap<String, SyncBean>();
					nsBeans.put(bean.get_id(), bean);
					synchronized (this)
					{
						_beans.put(bean.get_namespace(), nsBeans);
					}
				}
				else
				{
					if (!_beans.get(bean.get_namespace()).containsKey(bean.get_id()))
					{
						synchronized (this)
						{
							_beans.get(bean.get_namespace()).put(bean.get_id(), bean);
						}
					}
					else
					{
						synchronized (this)
						{
							_beans.get(bean.get_namespace()).remove(bean.get_id());
							_beans.get(bean.get_namespace()).put(bean.get_id(), bean);
							numConfigBeans = numConfigBeans - 1;
						}
					}
				}
	
				numConfigBeans = numConfigBeans + 1;
	
				// Every registered bean takes the application's encryption password, whether
				// created, loaded from the DB or received from the server.
				bean.set_password(get_encryptionPassword());
	
				// DeleteAfterSuccess beans are never saved. They exist only in the map until the
				// server confirms them.
				if (saveBean && (bean.get_syncMode() != BeanSyncMode.DeleteAfterSuccess))
				{
					synchronized (this)
					{
						if (bean.Save())
						{
							Controller.logMessageInternal(LogLevelInternal.Debug, TAG, "BEAN WITH ID " + bean.get_id() + " AND NAMESPACE " + bean.get_namespace() + " SAVED!", TAG);
						}
						else
						{
							throw new SyncException("SyncBean could not be saved to RecordStore!", 1);
						}
					}
					super.set_outOfSync(true);
				}
			}
			catch (SyncException e)
			{
				Controller.logMessageInternal(LogLevelInternal.Error, TAG,  e.toString(), StringHelpers.StacktraceToString(e));
				throw e;
			}
			catch (Exception e)
			{
				Controller.logMessageInternal(LogLevelInternal.Error, TAG,  e.toString(), StringHelpers.StacktraceToString(e));
			}
		}
	}

	/**
	 * Unregisters the given Bean
	 * 
	 * @param bean
	 *            SyncBean to be removed
	 * @throws SyncException
	 */
	public synchronized void UnRegisterBean(SyncBean bean) throws SyncException
	{
	 	Controller.logMessageInternal(LogLevelInternal.Debug, TAG,  "Number of registered beans: " + _beans.size(), TAG);

		if (_beans.containsKey(bean.get_namespace()) && _beans.get(bean.get_namespace()).containsKey(bean.get_id()))
		{
		 	Controller.logMessageInternal(LogLevelInternal.Debug, TAG,  "Bean found: " + bean.get_id() + " Namespace: "
					+ bean.get_namespace(), TAG);

			// The last bean of a namespace removes the whole inner map, so GetBeansOfNamespace
			// returns null rather than an empty map.
			if (_beans.get(bean.get_namespace()).size() == 1)
			{
				_beans.remove(bean.get_namespace());
			 	Controller.logMessageInternal(LogLevelInternal.Debug, TAG,  "Hashtable removed!", TAG);
			}
			else if (_beans.get(bean.get_namespace()).remove(bean.get_id()) != null)
			{
			 	Controller.logMessageInternal(LogLevelInternal.Debug, TAG,  "Bean successfully removed!", TAG);
			}
			else
			{
			 	Controller.logMessageInternal(LogLevelInternal.Debug, TAG,  "Bean not found!", TAG);
			}
		}

		numConfigBeans = numConfigBeans - 1;
		// Remove is called on the bean even when it was not found in the map.
		bean.Remove();
	}

	/**
	 * Gets the SyncBean with the given id of the given namespace
	 * 
	 * @param namespace
	 *            Namespace of SyncBean
	 * @param id
	 *            id of the SyncBean
	 * @return Returns the SyncBean with the given id and namespace or null id it
	 *         doesn't exist.
	 */
	private synchronized SyncBean GetSingleBean(String namespace, String id)
	{
		HashMap<String, SyncBean> nsBeans = null;
		SyncBean returnBean = null;

		if (_beans != null)
		{
			if (_beans.containsKey(namespace))
			{
				nsBeans = _beans.get(namespace);

				if (nsBeans.containsKey(id))
				{
					returnBean = nsBeans.get(id);
				}
			}
		}
		return returnBean;
	}

	/**
	 * Gets all SyncBeans of the given namespace
	 * 
	 * @param namespace
	 *            Namespace of beans
	 * @return HashMap of all beans that belong to the given namespace or null if
	 *         there are no beans in the given namespace
	 */
	public synchronized HashMap<String, SyncBean> GetBeansOfNamespace(String namespace)
	{
		HashMap<String, SyncBean> nsBeans = null;

		if (_beans != null)
		{
			if (_beans.containsKey(namespace))
			{
				nsBeans = _beans.get(namespace);
			}
		}
		return nsBeans;
	}

	/**
	 * Gets the SyncBean with the given id of the given namespace and marks it as
	 * being synced (status SyncInProgress, not dirty).
	 * 
	 * @param namespace
	 *            Namespace of SyncBean
	 * @param id
	 *            id of the SyncBean
	 * @return The SyncBean or null if it doesn't exist
	 */
	private synchronized SyncBean GetSingleBeanForSync(String namespace, String id) throws SyncException
	{
		HashMap<String, SyncBean> nsBeans = null;
		SyncBean returnBean = null;

		if (_beans != null)
		{
			if (_beans.containsKey(namespace))
			{
				nsBeans = _beans.get(namespace);

				if (nsBeans.containsKey(id))
				{
					returnBean = nsBeans.get(id);
					// Status and dirty flag are written to the DB at once, so the stored row
					// reflects that the bean is being sent.
					returnBean.set_status(BeanStatus.SyncInProgress);
					returnBean.set_dirty(false);
					this.updateBeanConfig(returnBean);
				}
			}
		}
		return returnBean;
	}

	/**
	 * Gets all SyncBeans of the given namespace. Dirty beans that are to be
	 * synced get the status SyncInProgress and are no longer dirty.
	 * 
	 * @param namespace
	 *            Namespace of beans
	 * @return HashMap of all beans that belong to the given namespace or null if
	 *         there are no beans in the given namespace
	 */
	private synchronized HashMap<String, SyncBean> GetBeansOfNamespaceForSync(String namespace)
			throws SyncException
	{
		HashMap<String, SyncBean> nsBeans = null;

		if (_beans != null)
		{
			if (_beans.containsKey(namespace))
			{
				nsBeans = _beans.get(namespace);

				Iterator<Entry<String, SyncBean>> recNo = nsBeans.entrySet().iterator();

				while (recNo.hasNext())
				{
					SyncBean currBean = recNo.next().getValue();

					// Only dirty beans whose mode is not NoSync are marked and persisted. The
					// returned map still holds every bean of the namespace.
					if (currBean.is_dirty() && currBean.get_syncMode() != BeanSyncMode.NoSync)
					{
						currBean.set_status(BeanStatus.SyncInProgress);
						currBean.set_dirty(false);
						this.updateBeanConfig(currBean);
					}
				}
			}
		}
		return nsBeans;
	}

	/**
	 * This method returns all dirty beans in the given HashMap that should be
	 * synced to the server.
	 * 
	 * @param containerToRetrieve
	 *            - HashMap from which all dirty beans are returned.
	 * @param beans
	 *            - Vector of Beans, to which found dirty beans should be added.
	 * @return Vector of SyncBeans to be sent to the server.
	 */
	private synchronized Vector<SyncBean> GetAllBeansForSync(HashMap<String, SyncBean> containerToRetrieve,
			Vector<SyncBean> beans) throws SyncException
	{
		// The given vector is filled in place and returned. BeginSync() passes the same vector for
		// every namespace, so the ordering holds across all namespaces.
		Iterator<Entry<String, SyncBean>> recNo = containerToRetrieve.entrySet().iterator();

		// / add all beans that are dirty to return vector
		while (recNo.hasNext())
		{
			SyncBean currBean = recNo.next().getValue();

			if (currBean.is_dirty() && currBean.get_syncMode() != BeanSyncMode.NoSync)
			{
				currBean.set_status(BeanStatus.SyncInProgress);
				currBean.set_dirty(false);
				this.updateBeanConfig(currBean);

				// Keeps the vector sorted ascending by creation date. The new bean goes before the
				// first element that is strictly newer, so equal dates keep their encounter order.
				// Example: dates 10, 30 plus new 20 gives 10, 20, 30; a new 30 goes after the
				// existing 30.
				if (beans.size() == 0)
				{
					beans.addElement(currBean);
				}
				else
				{
					boolean added = false;

					for (int i = 0; i < beans.size(); i++)
					{
						if (beans.elementAt(i).get_creationDate().getTime() > currBean.get_creationDate()
								.getTime())
						{
							beans.insertElementAt(currBean, i);
							added = true;
							break;
						}
					}

					if (!added)
					{
						beans.addElement(currBean);
					}
				}
			}
		}

		return beans;
	}

	// -- Object Management End

	// -- Bean Generation Start
	private void GenerateRequestBean() throws SyncException
	{
		// Request bean: id "0", namespace from the sync object name, status OK, unencrypted, and
		// an empty XML element tagged with the file name.
		SyncBean startBean = new SyncBean(this.get_login());

		startBean.set_Type("Dravaria.Products.MobIS.SyncBean");
		startBean.set_namespace(get_syncObjectName());
		startBean.set_id("0");
		startBean.set_status(BeanStatus.OK);
		startBean.set_useEncryption(false);

		kXMLElement xmlData = new kXMLElement();
		xmlData.setTagName(this.get_fileName());

		startBean.set_DataXML(xmlData);

		this.RegisterBean(startBean);
	}

	/**
	 * Replaces the first bean of the namespace with a new request bean, if the
	 * namespace has beans
	 * 
	 * @param namespace
	 * @throws SyncException
	 */
	public void UpdateRequestBean(String namespace) throws SyncException
	{
		// HashMap order is undefined, so any bean of the namespace may be the one removed. The new
		// request bean goes into the sync object name's namespace, not necessarily the given one.
		HashMap<String, SyncBean> beansOfNamespace = this.GetBeansOfNamespace(namespace);

		if (beansOfNamespace != null && beansOfNamespace.size() > 0)
		{
			Iterator<Entry<String, SyncBean>> it = beansOfNamespace.entrySet().iterator();

			SyncBean obj = it.next().getValue();

			UnRegisterBean(obj);

			GenerateRequestBean();
		}
	}

	// -- Bean Generation End
	// -- DB Ops Start
	/**
	 * This Method loads the SyncObjects from the database and registers them
	 * to the application
	 */
	private synchronized void initBeanConfig() throws SyncException
	{
		try
		{
			// Column layout used below: 0 id, 1 namespace, 2 the value passed to the SyncBean
			// constructor, 3 status name, 6 encryption flag.
			Cursor beans = mobisDB.loadBeanConfig();
			
			if (_beans != null)
			{
				// The map and the counter are reset before reading, so a reload replaces the
				// registered beans instead of merging with them.
				_beans.clear();
			}

			numConfigBeans = 0;
			
			// Rows are first turned into beans and the cursor is closed. Only then is each bean
			// loaded, registered, or deleted from the DB, so deleteBean never runs while the
			// cursor is still open.
			Vector<SyncBean> beansToLoad = new Vector<>();
			
			try
			{
				if(beans != null && beans.getCount() > 0)
				{
					int max = beans.getCount();
					
					beans.moveToFirst();
					for (int i = 0; i < max; i++)
					{
						SyncBean currBean = new SyncBean(beans.getString(2));
		
						currBean.set_password(get_encryptionPassword());
						currBean.set_namespace(beans.getString(1));
						currBean.set_id(beans.getString(0));
						
						// The stored text must match a BeanStatus constant exactly. Otherwise
						// valueOf throws IllegalArgumentException, which ends up as the
						// SyncException below.
						BeanStatus status = BeanStatus.valueOf(beans.getString(3));
						currBean.set_status(status);
		
						int useEncryption = beans.getInt(6);
		
						// Only the value 1 enables encryption; any other stored value disables it.
						if (useEncryption == 1)
						{
							currBean.set_useEncryption(true);
						}
						else
						{
							currBean.set_useEncryption(false);
						}
		
						beansToLoad.add(currBean);
		
						beans.moveToNext();
					}
				}
				else
				{
					Controller.logMessageInternal(LogLevelInternal.Debug, TAG, "CURSOR HAS NO LINES", TAG);
				}
			}
			finally
			{
				if(beans != null)
					beans.close();
			}

			for (int i = 0; i < beansToLoad.size(); i++)
			{
				SyncBean bean = beansToLoad.elementAt(i);
				
				//Load from DB.
				if(!bean.Load())
				{
					// A bean whose data cannot be loaded is removed from the bean table and is not
					// registered.
					mobisDB.deleteBean(bean.get_id(), bean.get_namespace(), bean.get_user());
					
				 	Controller.logMessageInternal(LogLevelInternal.Warn, TAG,  "Sync Bean with id: " + bean.get_id() + " and namespace: "
							+ bean.get_namespace() + " could not be loaded from DB!", TAG+".initBeanConfig()");
				}
				else
				{
					// Saving is skipped, and with it the out-of-sync flag is not raised by
					// loading.
					this.RegisterBean(bean, false); //Dont save the bean because we have just loaded it.
					
				 	Controller.logMessageInternal(LogLevelInternal.Debug, TAG,  "SYNCBEAN " + bean.get_namespace() + " LOADED AND REGISTERED!", TAG);
				}
			}
		}
		catch (Exception e)
		{
			// By now the in-memory map may already be cleared or only partly refilled. The caller
			// gets a SyncException with the cause's message only.
			throw new SyncException("Error on loading Sync Objects from File: " + e.getMessage(),
					1);
		}
	}

	// WRITE UPDATED BEAN TO DB START
	/**
	 * Updates the given bean in the database.
	 * 
	 * @param changedBean
	 * @throws SyncException
	 */
	private synchronized void updateBeanConfig(SyncBean changedBean) throws SyncException
	{
		try
		{
			// A false result raises SyncException. A DBException is only logged, and the caller
			// continues.
			if (!mobisDB.saveBean(changedBean.get_id(), changedBean.get_namespace(), changedBean.get_user(), changedBean.is_valid(), changedBean.is_useEncryption(), changedBean.get_Type(), changedBean.get_status().toString(), changedBean.get_syncMode().toString(), changedBean.is_dirty(), changedBean.is_systemDirty(), changedBean.get_creationDate(), changedBean.get_modificationDate(), null))
			{
				throw new SyncException("Error on updating bean", 1);
			}
		}
		catch (DBException e)
		{
		 	Controller.logMessageInternal(LogLevelInternal.Error, TAG,  e.toString(), StringHelpers.StacktraceToString(e));
		}
	}

	/**
	 * Deletes the given bean from the database
	 * 
	 * @throws SyncException
	 *             Thrown if the bean could not be deleted
	 */
	@Deprecated
	public synchronized void deleteFromSyncObjectFile(SyncBean bean) throws SyncException, DBException
	{
		if (!mobisDB.deleteBean(bean.get_id(), bean.get_namespace(), bean.get_user()))
		{
			throw new SyncException("Bean could not be deleted from SyncBean File", 1);
		}
	}
	// DB Ops End

	// -- Synchronisation Start
	/**
	 * This Method starts the Sync with the given namespace.
	 * 
	 * @param namespace
	 *            Namespace of Bean
	 * @throws SyncException
	 */
	public void BeginSync(String namespace) throws SyncException
	{
		// Unlike BeginSync(), this sends the whole namespace. An unknown namespace raises
		// SyncException before any request is made.
		HashMap<String, SyncBean> beans = this.GetBeansOfNamespaceForSync(namespace);
		System.out.println("Syncbeans found");
		
		if (beans != null)
		{
			Iterator<Entry<String, SyncBean>> recNo = beans.entrySet().iterator();

			this._beansInSync = new Vector<SyncBean>();

			while (recNo.hasNext())
			{
				SyncBean currBean = recNo.next().getValue();
				// The beans were cleared and written as not dirty by GetBeansOfNamespaceForSync.
				// Here they are marked dirty again only in memory, and every bean of the namespace
				// is sent, clean or not.
				currBean.set_dirty(true);

				if (_beansInSync.size() == 0)
				{
					_beansInSync.addElement(currBean);
				}
				else
				{
					boolean added = false;

					for (int i = 0; i < _beansInSync.size(); i++)
					{
						if (_beansInSync.elementAt(i).get_creationDate().getTime() > currBean
								.get_creationDate().getTime())
						{
							_beansInSync.insertElementAt(currBean, i);
							added = true;
							break;
						}
					}

					if (!added)
					{
						_beansInSync.addElement(currBean);
					}
				}
			}
		}
		else
		{
			throw new SyncException("APPSYNC: Bean with the given namespace and id doesn't exist.",
					1);
		}
		
	 	Controller.logMessageInternal(LogLevelInternal.Debug, TAG,  "Start App Sync...", TAG);

		String requestDate = DateHelpers.generate_CultureInvariant_String(new Date(Controller.get()
				.clock_getCurrentTimeMillis()));

		// The base class state is updated before the asynchronous request is issued, which may
		// call back at any time after.
		super.BeginSync();

		get_service().ApplicationRequestAsync(this, this.get_login(), get_deviceId(), get_applicationId(),
				get_userId(), requestDate, _beansInSync);
	}

	@Override
	public void Finish_Sync()
	{
		super.Finish_Sync();
		if(!is_syncError())
			mis.sendSyncIntent(103, 3, null);
		else
			mis.sendSyncIntent(103, 4, null);
	}
	
	/**
	 * This Method starts the Sync with the given namespace and id.
	 * 
	 * @param namespace
	 *            Namespace of Bean
	 * @param id
	 *            Id of SyncBean
	 * @throws SyncException
	 */
	public void BeginSync(String namespace, String id) throws SyncException
	{
		SyncBean bean = this.GetSingleBeanForSync(namespace, id);

		if (bean != null)
		{
			this._beansInSync = new Vector<SyncBean>();
			_beansInSync.addElement(bean);
		}
		else
		{
			throw new SyncException("APPSYNC: Bean with the given namespace and id doesn't exist.",
					1);
		}

		String requestDate = DateHelpers.generate_CultureInvariant_String(new Date(Controller.get()
				.clock_getCurrentTimeMillis()));
		super.BeginSync();
		get_service().ApplicationRequestAsync(this, get_login(), get_deviceId(), get_applicationId(),
				get_userId(), requestDate, _beansInSync);
	}
	
	/**
	 * This Method starts the Sync for all dirty beans of all namespaces.
	 * 
	 * @throws SyncException
	 */
	@Override
	public void BeginSync() throws SyncException
	{
	 	Controller.logMessageInternal(LogLevelInternal.Debug, TAG,  "Synchronication for all dirty objects...", TAG);

		Set<Entry<String, HashMap<String, SyncBean>>> s = _beans.entrySet();

		this._beansInSync = new Vector<SyncBean>();
		
		synchronized (this)
		{
		for (Iterator<Entry<String, HashMap<String, SyncBean>>> i = s.iterator(); i.hasNext();)
		{
			@SuppressWarnings("rawtypes")
			Map.Entry me = (Map.Entry) i.next();

			_beansInSync = this.GetAllBeansForSync((HashMap<String, SyncBean>) me.getValue(), _beansInSync);
		}
		}

		// With nothing dirty, no request is sent and super.BeginSync() is not called. No callback
		// or Finish_Sync follows in that case.
		if (_beansInSync.size() > 0)
		{
		 	Controller.logMessageInternal(LogLevelInternal.Debug, TAG,  "Elements to be synced: " + _beansInSync.size(), TAG);

			for (SyncBean b : _beansInSync)
			{
			 	Controller.logMessageInternal(LogLevelInternal.Debug, TAG,  "BEAN WITH ID: " + b.get_id() + ": " + b.print_bean(), TAG);
			}

			String requestDate = DateHelpers.generate_CultureInvariant_String(new Date(Controller.get()
					.clock_getCurrentTimeMillis()));
			super.BeginSync();
			
			mis.sendSyncIntent(103, 19, null);
			get_service().ApplicationRequestAsync(this, get_login(), get_deviceId(), get_applicationId(),
					get_userId(), requestDate, _beansInSync);
		}
	}

	/**
	 * Method gets called after a response from the server is received
	 */
	@Override
	public void ApplicationRequestCallback(boolean success, Exception err, Vector<SyncBeanResult> responseVector)
	{
		try
		{
			// An error is logged and flags the sync as failed, but handling still continues by the
			// success value.
			if(err != null)
			{
				Controller.logMessageInternal(LogLevelInternal.Error, TAG,  "Application Request failed! " 
						+ err.toString(), StringHelpers.StacktraceToString(err));
				
				this.set_syncInProgress(false);
				this.set_syncError(true);
			}
			
			if (success == true)
			{
			 	Controller.logMessageInternal(LogLevelInternal.Debug, TAG,  "Application Request Successful!", TAG);

				if(responseVector != null && responseVector.size() > 0)
				{
				 	Controller.logMessageInternal(LogLevelInternal.Debug, TAG,  "Objects in Response Vector: " + responseVector.size(), TAG);
				 	
					Enumeration<SyncBeanResult> responses = responseVector.elements();
	
					while (responses.hasMoreElements())
					{
						SyncBeanResult currResponse = responses.nextElement();
			
						SyncBean receivedBean = this.GetSingleBean(currResponse.get_namespace(), currResponse.get_id());
						if (receivedBean != null)
						{
						Controller.logMessageInternal(LogLevelInternal.Debug, TAG,  "Received bean: " + receivedBean.get_namespace()
								+ " with id: " + receivedBean.get_id(), TAG);
	
						receivedBean._lastResponseType = currResponse.get_result();
						if (currResponse.get_result() == ResponseType.OK)
						{
							Controller.logMessageInternal(LogLevelInternal.Debug, TAG,  "Bean status ok", TAG);
							Controller.logMessageInternal(LogLevelInternal.Debug, TAG,  "BeanMode: " + receivedBean.get_syncMode().toString(), TAG);
	
							receivedBean.set_status(BeanStatus.OK);
	
							// UnRegisterBean drops the bean from the map and calls Remove on it.
							// Because of the mode check below, it is not registered again.
							if (receivedBean.get_syncMode() == BeanSyncMode.DeleteAfterSuccess)
							{
								this.UnRegisterBean(receivedBean);
							}
							
							receivedBean.set_systemDirty(false);
						}
						else
						{
							Controller.logMessageInternal(LogLevelInternal.Debug, TAG,  "Bean status: " + currResponse.get_result()
									+ " Error: " + currResponse.get_errorMessage(), TAG);
	
							// Dirty and systemDirty make the bean eligible again on the next
							// BeginSync().
							receivedBean.set_status(BeanStatus.LastSyncNotSuccessful);
							receivedBean.set_dirty(true);
							receivedBean.set_systemDirty(true);
							mis.sendSyncIntent(103, 4, null);
						}
	
						// Re-registering replaces the map entry and saves the bean under the last
						// logged-in user. This raises the out-of-sync flag, which is cleared again
						// after the loop.
						if (receivedBean.get_syncMode() != BeanSyncMode.DeleteAfterSuccess)
						{
							receivedBean.set_user(Controller.get().userDat_GetLastLogin());
							this.RegisterBean(receivedBean);
						}
						}
	
						if (currResponse.get_syncBeans().size() > 0)
						{
							Controller.logMessageInternal(LogLevelInternal.Debug, TAG,  "Beans added to answer: "
									+ currResponse.get_syncBeans().size(), TAG);
	
							Enumeration<SyncBean> beans = currResponse.get_syncBeans().elements();
	
							while (beans.hasMoreElements())
							{
								SyncBean currBean = beans.nextElement();
								currBean.set_user(Controller.get().userDat_GetLastLogin());
	
								Controller.logMessageInternal(LogLevelInternal.Debug, TAG,  "Bean with namespace " + currBean.get_namespace()
										+ " and id " + currBean.get_id() + " and Mode: " + currBean.get_syncMode().toString(), TAG);
								// Beans delivered by the server are registered and saved like
								// local ones, also under the last logged-in user.
								this.RegisterBean(currBean);
							}
							
							mis.sendSyncIntent(103, 6, null);
						}
						else
						{
							Controller.logMessageInternal(LogLevelInternal.Debug, TAG,  "No Beans added to answer!", TAG);
						}
					}
				}

				// Clearing the flag only after every RegisterBean call of this response matters,
				// because RegisterBean sets it to true whenever it saves a bean. A successful
				// response therefore always ends with the object marked in sync.
				this.set_outOfSync(false);

			}
			else
			{
				// On failure every bean of the last request is marked for retry and saved again.
				// The request list is then dropped.
				if (this._beansInSync != null)
				{
					Enumeration<SyncBean> beans = _beansInSync.elements();

					while (beans.hasMoreElements())
					{
						SyncBean currentBean = beans.nextElement();
						currentBean.set_status(BeanStatus.LastSyncNotSuccessful);
						currentBean.set_dirty(true);
						currentBean.set_systemDirty(true);

						this.RegisterBean(currentBean);
					}

					_beansInSync = null;
					
					this.set_syncError(true);
				}

				this.set_outOfSync(true);
				mis.sendSyncIntent(103, 5, null);
			}
			
			// Finish_Sync is reached on every path, including the exception handler, and reports
			// success or error from is_syncError.
			Finish_Sync();
		}
		catch(Exception e)
		{
		 	Controller.logMessageInternal(LogLevelInternal.Error, TAG,  e.toString(), StringHelpers.StacktraceToString(e));
			this.set_syncError(true);
			Finish_Sync();
		}
		
	}

	@Override
	public void InitSyncObject() throws SyncException
	{
	 	Controller.logMessageInternal(LogLevelInternal.Debug, TAG,  "INIT APP SYNC...", TAG);
		this.initBeanConfig();
	 	Controller.logMessageInternal(LogLevelInternal.Debug, TAG,  "INIT DONE!", TAG);
	}

	public void PrintBeans()
	{
		Iterator<Entry<String, HashMap<String, SyncBean>>> it = _beans.entrySet().iterator();

		while (it.hasNext())
		{
			Map.Entry<String, HashMap<String, SyncBean>> pairs = it.next();

			HashMap<String, SyncBean> beans = pairs.getValue();

			Iterator<Entry<String, SyncBean>> bit = beans.entrySet().iterator();

			while (bit.hasNext())
			{
				Map.Entry<String, SyncBean> curr = bit.next();

				SyncBean b = curr.getValue();

				System.out.println(b.print_bean());
			}
		}
	}

	/** Cleans up the stored beans of the current login for the given date 
	 * and reloads the bean configuration
	 * 
	 * @param date
	 * @throws DBException 
	 * @throws SyncException 
	 */
	public void cleanUp(Date date) throws DBException, SyncException
	{
		this.cleanUp(date, null);
	}
	
	/** Cleans up the stored beans of the current login for the given date 
	 * and namespace and reloads the bean configuration
	 * 
	 * @param date
	 * @param namespace
	 * @throws DBException 
	 * @throws SyncException 
	 */
	public void cleanUp(Date date, String namespace) throws DBException, SyncException
	{
		// Stored beans are removed first, then the map is rebuilt from the DB so it matches the
		// stored state.
		mobisDB.cleanUpBeans(null, namespace, this.get_login(), date);
		this.initBeanConfig();
	}
	
    public void run()
    {    	
    }
    
    public void finish()
    {
    }
	public boolean isSync() 
	{
		return isSync;
	}
	public void setSync(boolean isSync) 
	{
		this.isSync = isSync;
	}

	/**
	 * @return The number of beans that are configured for Synchronization
	 */
	public int get_NumberBeans()
	{
		return numConfigBeans;
	}
}
