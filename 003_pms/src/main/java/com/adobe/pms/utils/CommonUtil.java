/*
 * Static helpers for request indexing, HTTP proxy access, mail setup and settings handling. Stored
 * passwords are encrypted with PasswordUtil in encryptGenericSettingsPassword before settings are
 * saved. They are decrypted again in getHttpClient for the proxy and in initializeSettings for
 * mail. initializeSettings first calls getMailConfig, which falls back to the "default" settings
 * entry when the named one is incomplete. The rest are small independent string, list and DOM
 * helpers.
 */
package com.adobe.pms.utils;

import com.adobe.pms.bean.ProxyInfo;
import com.adobe.pms.mail.MailConstants;
import com.adobe.pms.mail.MailImpl;
import com.adobe.pms.mail.MailServer;
import com.adobe.pms.updatedetails.PasswordUtil;
import com.adobe.pms.runtime.ServiceFactory;
import com.adobe.pms.settings.GenericSettings;
import com.adobe.pms.settings.GlobalConfig;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.internet.InternetAddress;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CommonUtil {

    /**
     * Private, so the class is used only through its static methods.
     */
    private CommonUtil() {

    }

    public static String getCurrentDayIndex() {

        LocalDate now = LocalDate.now();
        // Month ordinal is zero-based, so +1 gives 1 to 12; with month index 2 and day 5 the name
        // ends in "-03-05".
        return "request-data-"+now.getYear()+"-"+appendZero(now.getMonth().ordinal()+1)+"-"+appendZero(now.getDayOfMonth());

    }

    /**
     * Adds one leading zero below 10: 7 gives "07", 12 stays "12".
     */
    private static String appendZero(Integer num){

       String res = String.valueOf(num);
       if ( num < 10 ){
           res = "0"+num;
       }
       return res;

    }



    /**
     * Null and "" count as empty; a string of only spaces does not.
     */
    public static boolean isStringEmpty(String val){

        if(val==null || val.isEmpty()){
            return true;
        }
        return false;
    }

    /**
     * Wraps each name as {"name": value}, the list form the search templates take. A null or
     * empty list gives null.
     */
    public static List<Map<String, String>> convertToNamedList(List<String> names) {
        if (names == null || names.isEmpty()) {
            return null;
        }
        List<Map<String, String>> namedList = new ArrayList<Map<String, String>>();
        for (String name : names) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("name", name);
            namedList.add(map);
        }
        return namedList;
    }
    
    /**
     * Gives a plain client when proxyInfo is null; otherwise requests are routed through the proxy
     * host and port, with credentials scoped to that proxy only.
     */
    public static HttpClient getHttpClient(ProxyInfo proxyInfo, HttpGet httpGet) {
    	HttpClient httpclient = HttpClients.custom().build();
		if (proxyInfo != null) {
			// Integer.valueOf throws NumberFormatException if the stored port is not numeric.
			HttpHost proxy = new HttpHost(proxyInfo.getHost(), Integer.valueOf(proxyInfo.getPort()));
			DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxy);
			CredentialsProvider credentialsProvider = new BasicCredentialsProvider();

			String proxyPswd = proxyInfo.getPswd();
			if (!isStringEmpty(proxyPswd)) {
				// The stored proxy password is kept encrypted, so it is decrypted here; null or
				// empty is passed on unchanged.
				proxyPswd = PasswordUtil.decryptPassword(proxyPswd);
			}

			// A user without a password still gets credentials, with a null or empty password.
			if (proxyInfo.getUser() != null) {
				credentialsProvider.setCredentials(new AuthScope(proxy),
						new UsernamePasswordCredentials(proxyInfo.getUser(), proxyPswd));
			}

			httpclient = HttpClients.custom().setRoutePlanner(routePlanner).setDefaultCredentialsProvider(credentialsProvider).build();
		}
		return httpclient;
	}
    
    public static void initializeSettings(MailImpl mailImpl,String configId) throws Exception {
        // Called before configId is defaulted; getMailConfig treats null itself by using the
        // "default" entry.
        GenericSettings.Mailconfig mailCfg = getMailConfig(configId);
		// Initialize Mail Settings
		String[] charset = null;
		InternetAddress[] fromAddress = null;
		InternetAddress[] recipient = null;
		String tempPassword = null;
		if (configId == null) {
			configId = "default";
		}
		charset = new String[1];
		charset[0] = "UTF-8";
		mailImpl.setConfigId(configId);

		mailImpl.setContentType("text/HTML", charset[0]);

		mailImpl.setHeader("X-Mailer", "PMT Alert Mails");
		if (mailCfg.getSenderEmail() == null || mailCfg.getSenderEmail().length() == 0) {
			fromAddress = MailImpl.parseInternetAddresses("noreply@mailer.example");
			mailImpl.setSender(fromAddress[0]);
		} else {
			fromAddress = MailImpl.parseInternetAddresses(mailCfg.getSenderEmail());
			mailImpl.setSender(fromAddress[0]);
		}
		recipient = MailImpl.parseInternetAddresses(mailCfg.getReceiverEmail());
        mailImpl.setPort(mailCfg.getPort());
		// An unparsable receiver list stops setup here, before servers, recipients or login are
		// set.
		if(recipient == null)
			throw new Exception("Invalid notification email id");
        if(mailCfg.getPassword() != null && !mailCfg.getPassword().isEmpty()){
            tempPassword = PasswordUtil.decryptPassword(mailCfg.getPassword());
            // Removes one double quote at each end of the decrypted value, so a value stored as
            // "secret" with its quotes becomes secret.
            tempPassword = tempPassword.replaceAll("^\"|\"$", "");
            }
        mailImpl.setUseSSL(mailCfg.isUseSSL());        
        mailImpl.setUseTLS(mailCfg.isUseTLS());
		// The system property can only switch SSL or TLS on, never off, and must be applied before
		// parseServer reads the flags.
		if (MailConstants.SSL.equals(System.getProperty(MailConstants.MAIL_SERVER_SECURITY))) {
			mailImpl.setUseSSL(true);
		} else if (MailConstants.TLS.equals(System.getProperty(MailConstants.MAIL_SERVER_SECURITY))) {
			mailImpl.setUseTLS(true);
		}
		MailServer[] hosts = MailServer.parseServer(mailCfg.getHost(), mailCfg.getPort(), mailCfg.getUserId(), tempPassword, 60, mailImpl.getUseTLS(), mailImpl.getUseSSL());
		mailImpl.setServers(hosts);
		mailImpl.setRecipient(recipient);
		mailImpl.setUsername(mailCfg.getUserId());
		mailImpl.setPassword(tempPassword, false);

	}
    
    /**
     * The named entry is used only if sender, host and receiver are all non-empty. Otherwise,
     * including for a null or unknown id, the "default" entry is used and must be present.
     */
    public static GenericSettings.Mailconfig getMailConfig(String configId) {
    	GenericSettings.Mailconfig mailConfig = null;

    	if(configId != null && GlobalConfig.INSTANCE.getGenericSettings().containsKey(configId)) {
    		mailConfig = GlobalConfig.INSTANCE.getGenericSettings().get(configId).getMailconfig();
    	}
    	
    	if(mailConfig==null || isStringEmpty(mailConfig.getSenderEmail()) || isStringEmpty(mailConfig.getHost()) || isStringEmpty(mailConfig.getReceiverEmail())) {
    		mailConfig = GlobalConfig.INSTANCE.getGenericSettings().get("default").getMailconfig();
    	}    	
    	return mailConfig;    	
    }
    
	/**
	 * "********" is the masked value. When it comes back unchanged, the stored encrypted password
	 * of the scope being saved (name) is kept so the mask itself is not encrypted. Empty or null
	 * passwords are left as they are.
	 */
	public static void encryptGenericSettingsPassword(GenericSettings genericSettings, String name) {
		// Stored settings for this scope; they are read only to restore a masked password.
		GenericSettings oldGenSettings = ServiceFactory.getConfigService()
				._getGenericConfigurationData(name);
		if (genericSettings.getMailconfig() != null) {
			String mailPswd = genericSettings.getMailconfig().getPassword();
			if ("********".equalsIgnoreCase(mailPswd)) {
				genericSettings.getMailconfig().setPassword(oldGenSettings.getMailconfig().getPassword());
			} else if (!isStringEmpty(mailPswd)) {
				genericSettings.getMailconfig().setPassword(PasswordUtil.encryptPassword(mailPswd));
			}
		}
		if (genericSettings.getUpdateConfig() != null) {
			String proxyPswd = genericSettings.getUpdateConfig().getProxyPswd();
			if ("********".equalsIgnoreCase(proxyPswd)) {
				genericSettings.getUpdateConfig().setProxyPswd(oldGenSettings.getUpdateConfig().getProxyPswd());
			} else if (!isStringEmpty(proxyPswd)) {
				genericSettings.getUpdateConfig().setProxyPswd(PasswordUtil.encryptPassword(proxyPswd));
			}
		}
	}
	
	/**
	 * Returns the text of the first child of the first descendant named tag, or "" if there is no
	 * such element or it has no children. For <a>x<b/></a> this is "x"; an element child gives
	 * null from getNodeValue.
	 */
	public static String getTagValue(String tag, Element element) {
	  	String res = "";
	  	Node node = element.getElementsByTagName(tag).item(0);
	  	if(node!=null){
	  		NodeList nodeList = node.getChildNodes();
	  		Node child = nodeList.item(0);
	  		if(child!=null){
	  			res = child.getNodeValue();
				}
			}
	  	return res;
  	 }
    
}
