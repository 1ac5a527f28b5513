/*
 * Collects constants used across this package: the ids of the string resources holding the update
 * folder, account values and service addresses, and the method ids. Method ids fall into two
 * ranges, and AgentAccount picks the Android service or the web service by which range an id falls
 * in.
 */
package com.arcsoft.arcnote.ipm;

import com.arcsoft.arcnote.R;

public final class AgentDefine {
	
	/** resource id */
	public static class Resource
	{
		/**
		 * String resource ids read through JUtils.getString by Agent and AgentAccount.
		 */
		public static final int STRING_UPDATE_FLODER = R.string.ipm_update_floder;
		
		public static final int STRING_IPM_APPKEY = R.string.ipm_account_appkey;
		public static final int STRING_IPM_APPSECRET = R.string.ipm_account_appsecret;

		public static final int STRING_IPM_GMIDPID = R.string.ipm_gmid_pid;					//product id
		public static final int STRING_IPM_GMIDCUS = R.string.ipm_gmid_cus;					//product customized code
		public static final int STRING_IPM_GMIDTIME = R.string.ipm_gmid_time;				//release time

		public static final int STRING_IPM_OEMID = R.string.ipm_account_oemid;		
		
		/**
		 * Each address has a default and a _CHINA variant. AgentAccount picks the China one when
		 * the country is CN.
		 */
		public static final int STRING_IPM_ASURL = R.string.ipm_account_url_androidservice;
		public static final int STRING_IPM_ASNS = R.string.ipm_account_namespace_androidservice;
		
		public static final int STRING_IPM_WSURL = R.string.ipm_account_url_webservice;
		public static final int STRING_IPM_WSNS = R.string.ipm_account_namespace_webservice;
		
		public static final int STRING_IPM_ASURL_CHINA = R.string.ipm_account_url_androidservice_china;
		public static final int STRING_IPM_ASNS_CHINA = R.string.ipm_account_namespace_androidservice_china;
		
		public static final int STRING_IPM_WSURL_CHINA = R.string.ipm_account_url_webservice_china;
		public static final int STRING_IPM_WSNS_CHINA = R.string.ipm_account_namespace_webservice_china;
	}
	
	/** IPM's method, the received message from web service differ from each other by id */
	public static class MethodID {
		
		//method of AndroidService

		public static final int ANDROIDSERVICE_START_METHODID = 0x1000;
		/**
		 * Inclusive bounds, so the range holds 4,096 ids (0x1000 to 0x1FFF).
		 */
		public static final int ANDROIDSERVICE_END_METHODID = 0x1FFF;
		
		/**
		 * Ids count up from the range start: AS_UPDATE is 0x1001, AS_PUSH_PRODUCTS 0x1002 and
		 * AS_ADVERTISEMENT 0x1003.
		 */
		public static final int AS_UPDATE = ANDROIDSERVICE_START_METHODID + 1;
		public static final int AS_PUSH_PRODUCTS = ANDROIDSERVICE_START_METHODID + 2;
		public static final int AS_ADVERTISEMENT = ANDROIDSERVICE_START_METHODID + 3;

		//method of WebService
		public static final int WEBSERVICE_START_METHODID = 0x2000;
		public static final int WEBSERVICE_END_METHODID = 0x2FFF;

		/**
		 * 0x2001, which falls in the web service range.
		 */
		public static final int WS_FEEDBACK = WEBSERVICE_START_METHODID + 1;
	}
}
