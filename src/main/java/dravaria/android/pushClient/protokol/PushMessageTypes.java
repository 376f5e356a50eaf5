/*
 * Lists every kind of message in the push protocol. PushMessage.SerializeStart writes the
 * constant's name as the "typename" attribute, and SimpleMessage writes it again as its
 * "_actionType" Enum field. Renaming a constant therefore changes what goes into the XML.
 * SimpleMessage.isSimpleMessage picks eight of these kinds as messages that carry no payload of
 * their own.
 */
package dravaria.android.pushClient.protokol;

public enum PushMessageTypes {
	/**
	 * Each trailing hex note equals the constant's ordinal. For example, Login is the fifth
	 * constant, so its ordinal is 4. Inserting a constant shifts every later ordinal.
	 */
	Confirmation, //0x0
	Ping,
	Connect,
	ConnectConfirmation,
	Login,		//0x4
	LoginConfirmation,
	Logout,
	SyncProjectDB,
	SyncApplicationDB,
	SyncUserDB, //0x9
	SyncTime,
	ApplicationUpdate,
	/**
	 * TextMessage.getType returns this constant.
	 */
	TextMessage,
	NewImage,
	SoftReset, //0xE
	HardReset,
	DataSweep,
	ShellExecute,
	PhoneCall,
	GetFile,
	GetFileConfirmation,
	SetFile,
	DeleteFile, //0x16
	GetDirectory,
	GetDirectoryConfirmation,
	CreateDirectory,
	CheckMessage,
	CheckMessageConfirmation,
	CancelMessage,				//0x1C
	GetConnectionList,			
	GetConnectionListWithUpdates,	
	GetConnectionListConfirmation,	
	ConnectionUpdate,				
	GetUserList,				//0x21
	GetUserListConfirmation,
	UpdateUser,
	UpdateUserConfirmation,
	ChangeUserPassword,
	ChangeMyPassword,			
	ChangeUserActiveState, 		//0x27
	GetApplicationList, 
	GetApplicationListConfirmation, 
	GetReleaseList, 
	GetReleaseListConfirmation, 
	GetPortfolio, 
	GetPortfolioConfirmation, 
	UpdatePortfolio, 
	ChangePortfolioActiveState, 
	DeletePortfolio, 
	GetOrgUnitList, 
	GetOrgUnitListConfirmation,
	UpdateOrgUnit,
	UpdateOrgUnitConfirmation,
	DeleteOrgUnit,
	GetMembershipList,
	GetMembershipListConfirmation,
	UpdateMembership,
	DeleteMembership, //0x39
	GetDeviceList, 
	GetDeviceListConfirmation, 
	ChangeDeviceActiveState, 
	GetOwnershipList, 
	GetOwnershipListConfirmation, 
	GetPersonalReleaseInfo, 
	GetPersonalReleaseInfoConfirmation, 
	GetReleaseFile,
	GetTime, 
	GetTimeConfirmation, //0x43
	UploadApplicationLog, 
	UploadGpsData, 
	GetMemoryStatus, 
	GetMemoryStatusConfirmation, 
	GetDriveStatus, 
	GetDriveStatusConfirmation, 
	GetSystemInfo, 
	GetSystemInfoConfirmation, 
	GetPowerStatus, 
	GetPowerStatusConfirmation, //0x4D
	GetClientStatus,
	GetClientStatusConfirmation,
	DisconnectClient,
	GeneralMessage,
	GeneralMessageXML,
	GetStatisticsMessage,
	StatisticsMessageConfirmation,
	GetErrorMessages,
	GetErrorMessagesConfirmation,
	GetMessageList,
	GetMessageListConfirmation,
	/**
	 * The last constant; append new kinds here so that earlier ordinals stay unchanged.
	 */
	ReloadPermissionProfiles
}
