/*
 * Picks a storage location string for a job by trying four sources in order: the job's customer
 * record, pattern rules kept in settings under the "SJL" prefix, a configured default container
 * and path, and finally a job container reported by the container proxy. ResolveLocation then
 * turns such a string into a BG_TURL, filling template values from the job and its customer when
 * the string still needs resolving. All proxies come from the provider set through SetSrvProvider,
 * and that provider must be set before GetLocation runs.
 */
package com.dorviza.server.utl;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.containerserver.server.CW_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TCustomerWrapper;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.templatenames.T_TCFS;
import com.ralletor.bg.core.server.templatenames.T_TName;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SN_TLocationResolver
{
	public static final String	sPrefix						= "SJL";
	public static final String	sKeyDefaultJLContainer		= "DefaultJobLocationContainer";
	public static final String	sKeyDefaultJLPath			= "DefaultJobLocationPath";
	public static final String	sKeyAutoJL					= "AutoJobLocation";

	/**
	 * Only ResolveLocation checks this for null; GetLocation and GetSystemDefault use it directly.
	 */
	private SN_ILocationResolverSrvProvider iSrvProvider;

	public void SetSrvProvider(SN_ILocationResolverSrvProvider srv)
	{
		this.iSrvProvider = srv;
	}
	
	/**
	 * The first non-null result wins, and the result can still be null when every source comes up
	 * empty.
	 */
	public String GetLocation(J_TJobWrapper job) throws Exception
	{
		String retval = null;
		
		retval = GetCustomerLocation(job.getCustomer());
		if (retval == null) {
			retval = GetRuleBasedLocation(job);
		}
		if (retval == null) {
			retval = GetDefaultLocation();
		}
		
		if (retval==null) {
			retval = GetSystemDefault();
		}
		
		return retval;
	}
	
	private String GetCustomerLocation(String custid) throws Exception
	{
		// A missing customer id or job proxy yields null, so GetLocation moves on to the rules.
		if ((custid != null) && (iSrvProvider.GetJobProxy() != null)) {
			J_TCustomerWrapper cust = iSrvProvider.GetJobProxy().GetCustomer(custid);
			if (cust != null) {
				return cust.getJobLocation();
			}
		}
		return null;
	}
	
	@SuppressWarnings("unchecked")
	private String GetRuleBasedLocation(J_TJobWrapper job) throws Exception
	{
		J_TProxy jobproxy = iSrvProvider.GetJobProxy();
		if (jobproxy == null) {
			return null;
		}

		// The setting is stored as bytes and turned back into a Vector of Hashtables, each with
		// the keys jobfield, regex, path and container.
		byte[] miscset = jobproxy.RetrieveMiscSetting(SN_TLocationResolver.sPrefix, sKeyAutoJL);
		
		Vector rules = new Vector(0);
		if (miscset != null) {
			rules = (Vector) jobproxy.Bytes2Object(miscset);
		}
		
		if ((rules == null) || rules.isEmpty()) {
			return null;
		}
		
		Iterator it = rules.iterator();
		while (it.hasNext()) {
			Hashtable rule = (Hashtable) it.next();
			String jobfield = (String) rule.get("jobfield");
			String regex = (String) rule.get("regex");
			String path = (String) rule.get("path");
			BG_TURL container = (BG_TURL) rule.get("container");

			// A new name is built for each rule from the CFS templates, then the job, then the
			// customer. Errors in the CFS or customer steps are printed and skipped, so the rule
			// is still tried with whatever values were filled in.
			T_TName name = new T_TName();
			try {
				//fill templatehashes based on this template
				CFS_TProxy cfsproxy = iSrvProvider.GetCFSProxy();
				String prod = cfsproxy.GetServerTreeName().toLowerCase();
				T_TCFS.FillTempl(name, cfsproxy, prod, "TemplateNames", "global", null, "job");
			} catch (Throwable e) {
				e.printStackTrace();
			}
			
			job.FillTemplate(name);
			try {
				String custid = job.getCustomer();
				if (custid != null) {
					J_TCustomerWrapper cust = jobproxy.GetCustomer(custid);
					if (cust != null) {
						cust.FillTemplate(name);
					}
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
					
			// The regex must match the whole resolved value. For example, with jobfield resolving
			// to "ACME-42" and regex "ACME-.*", the result is container.toString2() + "/" + path.
			// The first matching rule is the one returned.
			String resolvedfield = name.Resolve(jobfield); 
			if (T_TName.IsFullyResolved(resolvedfield)) {
			
				Pattern pattern = Pattern.compile(regex);
				Matcher matcher = pattern.matcher(resolvedfield);
				if (matcher.matches()) {
					StringBuffer buf = new StringBuffer(container.toString2());
					buf.append("/");
					buf.append(path);
					return buf.toString();
				}
			}
		}
		
		return null;
	}
	
	private String GetDefaultLocation() throws Exception
	{
		J_TProxy jobproxy = iSrvProvider.GetJobProxy();
		if (jobproxy == null) {
			return null;
		}
		byte[] miscset = jobproxy.RetrieveMiscSetting(SN_TLocationResolver.sPrefix, sKeyDefaultJLContainer);
		byte[] miscset2 = jobproxy.RetrieveMiscSetting(SN_TLocationResolver.sPrefix, sKeyDefaultJLPath);
		// Both settings must exist. If the path turns back into null, only the container string is
		// returned.
		if ((miscset != null) && (miscset2 != null)) {
			BG_TURL container = (BG_TURL)jobproxy.Bytes2Object(miscset);
			String path = (String)jobproxy.Bytes2Object(miscset2);

			if (container == null) {
				return null;
			}
			
			StringBuffer buf = new StringBuffer(container.toString2());
			if (path != null) {
				buf.append("/");
				buf.append(path);
			}
			
			return buf.toString();
		}
		return null;
	}
	
	//Location in the first job container
	public String GetSystemDefault()
	{
		try {
			// Hashtable key order is not defined, so the container chosen is whichever key the
			// enumeration returns first. Each entry is a Hashtable that holds its BG_TURL under
			// "URL".
			Hashtable containers = iSrvProvider.GetContainerProxy().GetJobContainers();
			if ((containers == null) || (containers.size()<1)) {
				return null;
			}

			String k = (String)containers.keys().nextElement();
			Hashtable container = (Hashtable)containers.get(k);
			BG_TURL url = (BG_TURL)container.get("URL");
	
			StringBuffer retbuf = new StringBuffer(url.toString2());
			retbuf.append("/<job/>");

			return retbuf.toString();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return null;
	}
	
	/**
	 * A string that already counts as fully resolved only has its backslashes changed to slashes
	 * before conversion. Otherwise it is resolved against the provider's name. The result is null
	 * if no provider is set or the string is still unresolved.
	 */
	public BG_TURL ResolveLocation(String loc, J_TJobWrapper job) throws Exception
	{
		BG_TURL url = null;
		String locresolved = null;

		if (T_TName.IsFullyResolved(loc)) {
			locresolved = loc.replace('\\', '/');
			url = T_TName.AsURL2(locresolved);
		} else {
			if (iSrvProvider != null) {
				//Fill template
				T_TName name = iSrvProvider.GetTName();
				
				FillTemplateFromJob(name, job);

				locresolved = name.Resolve(loc);
				if (T_TName.IsFullyResolved(locresolved)) {
					locresolved = locresolved.replace('\\', '/');
					url = T_TName.AsURL2(locresolved);
				}
			}
		}
		
		return url;
	}

	/**
	 * Job values are filled in first and customer values after them. Errors in the customer lookup
	 * are printed and skipped.
	 */
	private void FillTemplateFromJob(T_TName name, J_TJobWrapper job)
	{
		job.FillTemplate(name);
		
		String custid = job.getCustomer();
		if (custid != null) {
			try {
				J_TProxy jobprox = iSrvProvider.GetJobProxy();
				if (jobprox != null) {
					J_TCustomerWrapper cust = jobprox.GetCustomer(custid);
					cust.FillTemplate(name);
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}
	
	/**
	 * Extern interface for services providing service to this object
	 */
	public static class SN_ILocationResolverSrvProvider
	{
		/**
		 * Each getter in this class returns null. If GetJobProxy returns null, the customer, rule
		 * and default steps all give null.
		 */
		public CFS_TProxy GetCFSProxy()
		{
			return null;
		}

		public CW_TProxy GetContainerProxy()
		{
			return null;
		}
		
		public T_TName GetTName()
		{
			return null;
		}

		public J_TProxy GetJobProxy()
		{
			return null;
		}
		
	}
}
