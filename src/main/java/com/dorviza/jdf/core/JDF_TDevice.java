/*
 * Describes a device and, recursively, its modules as plain settable properties, and copies them
 * into a JDF library Device element for capability reporting. Modules live in a set, so adding the
 * same object twice keeps one entry. fillJDFDevice writes only the direct modules, in device-ID
 * order taken from getModuleList. It leaves out the name, the queue and any deeper module levels.
 */
package com.dorviza.jdf.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.cip4.jdflib.core.JDFElement;
import org.cip4.jdflib.resource.JDFDevice;
import org.cip4.jdflib.resource.devicecapability.JDFModule;
import org.cip4.jdflib.util.StringUtil;

/**
 * Class JDF_TDevice represents a single device and contains all the information
 *    about it required for the JDF Device Capability Module. A device could be
 *    a prepress system, a digital press system, an offline finishing unit, a
 *    sheet cutter, an on-line collator, ...
 * It is also used to model the individual modules of each device, which means
 *    that a JDF_TDevice instance can itself optionally contain other JDF_TDevice
 *    objects.
 */
public class JDF_TDevice
{
	/**
	 * The module set is created here and is never null afterwards.
	 */
	JDF_TDevice(String aName)
	{
		super();
		iName = aName;
		iModules = new HashSet<JDF_TDevice>();
	}

	public String getName()
	{
		return iName;
	}

	void setName(String aName)
	{
		this.iName = aName;
	}

	public String getDeviceID()
	{
		return iDeviceID;
	}

	void setDeviceID(String aDeviceID)
	{
		this.iDeviceID = aDeviceID;
	}

	public String getDescriptiveName()
	{
		return iDescriptiveName;
	}

	void setDescriptiveName(String aDescriptiveName)
	{
		this.iDescriptiveName = aDescriptiveName;
	}

	public String getDeviceType()
	{
		return iDeviceType;
	}

	void setDeviceType(String aDeviceType)
	{
		this.iDeviceType = aDeviceType;
	}

	public String getManufacturer()
	{
		return iManufacturer;
	}

	void setManufacturer(String aManufacturer)
	{
		this.iManufacturer = aManufacturer;
	}

	public String getManufacturerURL()
	{
		return iManufacturerURL;
	}

	void setManufacturerURL(String aManufacturerURL)
	{
		this.iManufacturerURL = aManufacturerURL;
	}

	public String getModelDescription()
	{
		return iModelDescription;
	}

	void setModelDescription(String aModelDescription)
	{
		this.iModelDescription = aModelDescription;
	}

	public String getQueue()
	{
		return iQueue;
	}

	void setQueue(String aQueue)
	{
		this.iQueue = aQueue;
	}

	void addModule(JDF_TDevice n)
	{
		iModules.add(n);
	}

	boolean removeModule(JDF_TDevice n)
	{
		return iModules.remove(n);
	}

	Iterator<JDF_TDevice> getModuleIterator()
	{
		return iModules.iterator();
	}

	void addModules(Collection<? extends JDF_TDevice> c)
	{
		iModules.addAll(c);
	}

	boolean removeModules(Collection<? extends JDF_TDevice> c)
	{
		return iModules.removeAll(c);
	}

	boolean retainModules(Collection<? extends JDF_TDevice> c)
	{
		return iModules.retainAll(c);
	}

	/**
	 * A read-only live view, so modules added later show through it.
	 */
	public Collection<? extends JDF_TDevice> getModules()
	{
		return Collections.unmodifiableSet(iModules);
	}

	/**
	 * Returns a fresh sorted copy, which callers may change without touching the device.
	 */
	public List<? extends JDF_TDevice> getModuleList()
	{
		List<JDF_TDevice> l = new ArrayList<JDF_TDevice>();
		l.addAll(iModules);
		Collections.sort(l, new ModuleComparator());
		return l;
	}

	public void fillJDFDevice(JDFDevice aJDFDevice)
	{
		aJDFDevice.setDeviceID(getDeviceID());
		aJDFDevice.setDescriptiveName(getDescriptiveName());
		aJDFDevice.setDeviceType(getDeviceType());
		// dynamic determination of JDF versions
		Vector lJDFVersions = new Vector(5);
		// Collects every library version from 1.2 up to the library's default version inclusive;
		// with a default of 1.4, for example, the list would be 1.2, 1.3 and 1.4.
		for (Iterator lIter = JDFElement.EnumVersion.iterator(); lIter.hasNext();)
		{
			JDFElement.EnumVersion lEV = (JDFElement.EnumVersion)lIter.next();
			if ( lEV.getValue() >= JDFElement.EnumVersion.Version_1_2.getValue() && lEV.getValue() <= JDFElement.getDefaultJDFVersion().getValue())
			{
				lJDFVersions.add(lEV.getName());
			}
		}
		aJDFDevice.setJDFVersions(StringUtil.setvString(lJDFVersions));
		aJDFDevice.setManufacturer(getManufacturer());
		aJDFDevice.setManufacturerURL(getManufacturerURL());
		aJDFDevice.setModelDescription(getModelDescription());
		// Each direct module becomes a Module element whose module type is taken from that
		// module's device type.
		for (Iterator iter = getModuleList().iterator(); iter.hasNext();)
		{
			JDFModule lModule = aJDFDevice.appendModule();
			JDF_TDevice lDevice = (JDF_TDevice)iter.next();
			lModule.setModuleType(lDevice.getDeviceType());
			lModule.setModuleID(lDevice.getDeviceID());
			lModule.setDescriptiveName(lDevice.getDescriptiveName());
			lModule.setManufacturer(lDevice.getManufacturer());
			lModule.setManufacturerURL(lDevice.getManufacturerURL());
			lModule.setModelDescription(lDevice.getModelDescription());
		}
	}

	/**
	 * Orders by device ID and puts a null device before any other; the same reference on both
	 * sides compares equal.
	 */
	private static class ModuleComparator implements Comparator<JDF_TDevice>
	{
		public int compare(JDF_TDevice lDevice1, JDF_TDevice lDevice2)
		{
			if (lDevice1 == lDevice2)
				return 0;
			if (lDevice1 == null && lDevice2 != null)
				return -1;
			if (lDevice2 == null && lDevice1 != null)
				return 1;
			return lDevice1.getDeviceID().compareTo(lDevice2.getDeviceID());
		}

	}

	private String iName;
	private String iDeviceID;
	private String iDescriptiveName;
	private String iDeviceType;
	private String iManufacturer;
	private String iManufacturerURL;
	private String iModelDescription;
	private String iQueue;
	/**
	 * Child devices; each one may itself hold modules.
	 */
	private HashSet<JDF_TDevice> iModules;
}
