/*
 * Holds customer info as plain fields plus a vector of contact tables. MakeCustInfo copies the IDs
 * and job name from a CustomerInfo and converts each Contact child with JDFPContact.MakeContact.
 * StoreCustInfo gets or creates the node's CustomerInfo and writes the fields and contacts back.
 */
package com.dorviza.jdf.core;

import java.util.Hashtable;
import java.util.Vector;

import org.cip4.jdflib.core.JDFCustomerInfo;
import org.cip4.jdflib.core.VElement;
import org.cip4.jdflib.datatypes.JDFAttributeMap;
import org.cip4.jdflib.node.JDFNode;
import org.cip4.jdflib.resource.process.JDFContact;

/**
 * Wrapper for CustomerInfo
 *
 */
public class JDFPCustInfo
{
  /**
   * Reads the customer info and its contacts
   *
   * @param jdfCI
   * @return
   */
  public boolean MakeCustInfo(JDFCustomerInfo jdfCI)
  {
    iCustomerID = jdfCI.getCustomerID();
    iCustomerJobName = jdfCI.getCustomerJobName();
    iCustomerOrderID = jdfCI.getCustomerOrderID();

    // ----------------------
    // Contacts
    VElement cv = jdfCI.getChildElementVector("Contact", null, new JDFAttributeMap(), true, 0, true);
    if (cv != null)
    {
      int cS = cv.size();
      for (int i = 0; i < cS; ++i)
      {
        JDFContact c = (JDFContact) cv.elementAt(i);
        if (c != null)
        {
          Hashtable h = JDFPContact.MakeContact(c);
          // Contacts are appended, not replaced, so calling MakeCustInfo twice lists each contact
          // twice.
          iContacts.addElement(h);
        }
      }
    }

    return true;
  }


  /**
   * Writes the customer info and its contacts into the node
   *
   * @param j
   * @return
   */
  public boolean StoreCustInfo(JDFNode j)
  {
    JDFCustomerInfo jdfCI = j.getCreateCustomerInfo();
    if (jdfCI == null)
    {
      return false;
    }

    // Null or empty values are not written, so the empty-string defaults leave the CustomerInfo's
    // existing attributes unchanged.
    if (iCustomerID != null && !iCustomerID.equals(""))
    {
      jdfCI.setCustomerID(iCustomerID);
    }

    if (iCustomerJobName != null && !iCustomerJobName.equals(""))
    {
      jdfCI.setCustomerJobName(iCustomerJobName);
    }

    if (iCustomerOrderID != null && !iCustomerOrderID.equals(""))
    {
      jdfCI.setCustomerOrderID(iCustomerOrderID);
    }

    // Contact repeating
    for (int i = 0; i < iContacts.size(); ++i)
    {
      // Appends a new Contact for each table even if the CustomerInfo already has contacts.
      JDFContact c = jdfCI.appendContact();
      Hashtable h = (Hashtable) (iContacts.elementAt(i));
      if (c != null)
      {
        JDFPContact.StoreContact(c, h);
      }
    }

    return true;
  }


  public String iCustomerID = "";
  public String iCustomerJobName = "";
  public String iCustomerOrderID = "";

  /**
   * Each element is a Hashtable in the layout JDFPContact.MakeContact produces.
   */
  public Vector iContacts = new Vector();
}
