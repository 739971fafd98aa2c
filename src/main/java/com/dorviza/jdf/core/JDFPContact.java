/*
 * Converts a JDF Contact element to a Hashtable of plain wrapper objects and back. MakeContact
 * reads the first contact type, the address, person, company and every ComChannel into the keys
 * type, address, person, company and comchannels, leaving a key out when its part is absent.
 * StoreContact reads the same keys and appends the matching children to a contact.
 */
package com.dorviza.jdf.core;

import java.util.Hashtable;
import java.util.Vector;

import org.cip4.jdflib.auto.JDFAutoComChannel;
import org.cip4.jdflib.core.VElement;
import org.cip4.jdflib.core.VString;
import org.cip4.jdflib.datatypes.JDFAttributeMap;
import org.cip4.jdflib.resource.process.JDFAddress;
import org.cip4.jdflib.resource.process.JDFComChannel;
import org.cip4.jdflib.resource.process.JDFCompany;
import org.cip4.jdflib.resource.process.JDFContact;
import org.cip4.jdflib.resource.process.JDFPerson;

/**
 * Wrapper for Contact
 *
 */

public class JDFPContact
{
  public JDFPContact()
  {
  }

  /**
   * Get the internal data
   *
   * @return
   */

  public static Hashtable MakeContact(JDFContact jdfContact)
  {
    Hashtable h = new Hashtable();

    // Type
    VString m;

    m = jdfContact.getContactTypes();
    // Only the first contact type is kept; with types a and b, the type key holds a alone.
    if ((m != null) && (m.size() > 0))
    {
      h.put("type", m.elementAt(0));
    }

    // ------------------
    // Address
    JDFAddress jdfA = jdfContact.getAddress();

    if (jdfA != null)
    {
      JDFPAddr a = new JDFPAddr();

      a.iCity = jdfA.getCity();
      a.iCountry = jdfA.getCountry();
      a.iCountryCode = jdfA.getCountryCode();
      a.iStreet = jdfA.getStreet();
      h.put("address", a);
    }

    // ------------------
    // Person
    JDFPerson jdfP = jdfContact.getPerson();

    if (jdfP != null)
    {
      JDFPPers pe = new JDFPPers();

      pe.iFamilyName = jdfP.getFamilyName();
      pe.iFirstName = jdfP.getFirstName();
      h.put("person", pe);
    }

    // ------------------
    // Company
    JDFCompany jdfC = jdfContact.getCompany();

    if (jdfC != null)
    {
      JDFPComp co = new JDFPComp();

      co.iOrganizationName = jdfC.getOrganizationName();
      h.put("company", co);
    }

    // ------------------
    // ComChannels
    VElement ccv = jdfContact.getChildElementVector("ComChannel", null, new JDFAttributeMap(), true, 0, true);

    // The key is added only when at least one ComChannel exists, so an empty vector is never
    // stored.
    if ((ccv != null) && (ccv.size() > 0))
    {
      Vector vc = new Vector(ccv.size());

      // Wrappers are added in the order the vector returns the channels, and StoreContact appends
      // them back in that same order.
      for (int i = 0; i < ccv.size(); i++)
      {
        JDFComChannel cc = (JDFComChannel) ccv.elementAt(i);
        JDFPComChan pcc = new JDFPComChan();
        pcc.iChannelType = cc.getAttribute("ChannelType");
        pcc.iChannelTypeDetails = cc.getAttribute("ChannelTypeDetails");
        pcc.iLocator = cc.getAttribute("Locator");
        vc.addElement(pcc);
      }
      h.put("comchannels", vc);
    }

    return h;
  }

  /**
   * Casts each value to the wrapper type MakeContact puts under that key, so other value types
   * fail with a ClassCastException. Every part is appended rather than replaced, so storing into a
   * contact that already has an address or person adds a second one. Always returns true.
   */
  public static boolean StoreContact(JDFContact jdfContact, Hashtable h)
  {
    // Type
    String t = (String) h.get("type");
    // A missing type key leaves the contact's types untouched.
    if (t != null)
    {
      VString vs = new VString(t, null);
      jdfContact.setContactTypes(vs);
    }

    // --------------------
    // Address
    JDFPAddr a = (JDFPAddr) h.get("address");
    if (a != null)
    {
      JDFAddress jdfA = jdfContact.appendAddress();
      // Only null fields are skipped here; empty strings are still written, unlike on ComChannels
      // below.
      if (a.iStreet != null)
      {
        jdfA.setStreet(a.iStreet);
      }
      if (a.iCity != null)
      {
        jdfA.setCity(a.iCity);
      }
      if (a.iCountry != null)
      {
        jdfA.setCountry(a.iCountry);
      }
      if (a.iCountryCode != null)
      {
        jdfA.setCountryCode(a.iCountryCode);
      }
    }

    // --------------------
    // Person
    JDFPPers pe = (JDFPPers) h.get("person");
    if (pe != null)
    {
      JDFPerson jdfP = jdfContact.appendPerson();
      if (pe.iFamilyName != null)
      {
        jdfP.setFamilyName(pe.iFamilyName);
      }
      if (pe.iFirstName != null)
      {
        jdfP.setFirstName(pe.iFirstName);
      }
    }

    // --------------------
    // Company
    JDFPComp co = (JDFPComp) h.get("company");
    if (co != null)
    {
      JDFCompany jdfC = jdfContact.appendCompany();
      if (co.iOrganizationName != null)
      {
        jdfC.setOrganizationName(co.iOrganizationName);
      }
    }

    // --------------------
    // ComChannel
    Vector vc = (Vector) h.get("comchannels");
    if (vc != null)
    {
      for (int i = 0; i < vc.size(); i++)
      {
        JDFPComChan pcc = (JDFPComChan) (vc.elementAt(i));
        JDFComChannel jdfCC = jdfContact.appendComChannel();
        // Null and empty values are both skipped here, so a channel with no type, details or
        // locator still appends a ComChannel with none of these attributes set.
        if ((pcc.iChannelType != null) && !pcc.iChannelType.equals(""))
        {
          jdfCC.setChannelType(JDFAutoComChannel.EnumChannelType.getEnum(pcc.iChannelType));
        }
        if ((pcc.iChannelTypeDetails != null) && !pcc.iChannelTypeDetails.equals(""))
        {
          jdfCC.setAttribute("ChannelTypeDetails", pcc.iChannelTypeDetails);
        }
        if ((pcc.iLocator != null) && !pcc.iLocator.equals(""))
        {
          jdfCC.setLocator(pcc.iLocator);
        }
      }
    }

    return true;
  }
}
