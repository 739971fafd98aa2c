package com.dorviza.jdf.core;

import java.util.Date;

import org.cip4.jdflib.auto.JDFAutoComChannel;
import org.cip4.jdflib.auto.JDFAutoNotification;
import org.cip4.jdflib.core.JDFComment;
import org.cip4.jdflib.core.JDFElement;
import org.cip4.jdflib.datatypes.JDFAttributeMap;
import org.cip4.jdflib.datatypes.VJDFAttributeMap;
import org.cip4.jdflib.node.JDFNode;
import org.cip4.jdflib.pool.JDFAuditPool;
import org.cip4.jdflib.resource.JDFNotification;
import org.cip4.jdflib.resource.process.JDFComChannel;
import org.cip4.jdflib.resource.process.JDFEmployee;
import org.cip4.jdflib.resource.process.JDFPerson;
import org.cip4.jdflib.util.JDFDate;

/**
 * This JDF Processor API class defines a JDF audit notification.
 * Fill in the public fields and call StoreNotification to add the
 * notification to the audit pool of a JDFNode.
 */
public class JDFPNotification {

  //-------------------------------------------------------
  //--                                                  ---
  //-- Public functions
  //--                                                  ---
  //-------------------------------------------------------
  /**
   * Append the JDFAudits to a node
   * @param pNode the JDFNode node where the audit will be added to.
   * @return boolean Returns TRUE if the audit was added successfully otherwise FALSE is returned.
   * @see JDFNode applies to this javadoc
   */
  public boolean StoreNotification( JDFNode pNode ) {
    // A new audit pool is appended only when the node has none; a null pool after that ends the
    // store with false.
    JDFAuditPool auditPool = null;

    // the AuditPool
    auditPool = pNode.getAuditPool();
    if (auditPool == null)
      auditPool = pNode.appendAuditPool();
    if (auditPool == null)
      return (false);

    VJDFAttributeMap vm = new VJDFAttributeMap();
    // The part map vector is always empty here, so the notification is added unpartitioned; Part
    // elements are appended separately below.
    JDFNotification notification = auditPool.addNotification(iClass, iAuthor, vm);
    // Each early false return leaves the elements already appended in place; nothing is rolled
    // back.
    if (notification == null)
      return (false);

    // Type attribute
    if (iType != null)
      notification.setType(iType);

    // timestamp
    if (iTimeStamp == null)
      notification.setTimeStamp(null);
    else
      notification.setTimeStamp(new JDFDate(iTimeStamp.getTime()));

    // Employee
    if (iEmployee != null) {
      // Employee, Person and ComChannel are nested in that order; a null at any level stops the
      // store with false.
      JDFEmployee employee = notification.appendEmployee();
      if (employee == null)
        return (false);

      JDFPerson person = employee.appendPerson();
      if (person == null)
        return (false);

      // Empty names are still written, because the JDFPPers defaults are empty strings, not null.
      person.setFirstName(iEmployee.iFirstName);
      person.setFamilyName(iEmployee.iFamilyName);
      // The ComChannel strings are compared with equals, so each must be non-null whenever
      // iComChan is set.
      if (iEmployee.iComChan != null) {
        JDFComChannel comChannel = person.appendComChannel();
        if (comChannel == null)
          return (false);

        // ComChannel ChannelType attribute
        if (!iEmployee.iComChan.iChannelType.equals(""))
          comChannel.setChannelType(JDFAutoComChannel.EnumChannelType.getEnum(iEmployee.iComChan.iChannelType));

        // ComChannel ChannelTypeDetails attribute
        if (!iEmployee.iComChan.iChannelTypeDetails.equals(""))
          comChannel.setAttribute("ChannelTypeDetails", iEmployee.iComChan.iChannelTypeDetails);

        // ComChannel Locator attribute
        if (!iEmployee.iComChan.iLocator.equals(""))
          comChannel.setLocator(iEmployee.iComChan.iLocator);
      }
    }

    // Comments array
    if (iComment != null) {
      // One Comment element per array entry, in array order; an entry that is null itself is not
      // skipped.
      for (int i = 0; i < iComment.length; i++) {
        JDFComment comment = notification.appendComment();
        if (comment == null)
          return (false);

        if (iComment[i].iName != null)
          comment.setName(iComment[i].iName);

        if (iComment[i].iCommstr != null)
          comment.setTextContent(iComment[i].iCommstr);
      }
    }

    // Part map array
    if (iPartMaps != null) {
      JDFElement element;
      for (int i = 0; i < iPartMaps.length; i++) {
        // Each part map becomes a plain Part child carrying the map's attributes verbatim.
        element = (JDFElement)notification.appendElement("Part", "");
        element.setAttributes(iPartMaps[i]);
      }
    }
    return (true);
  }

  //-------------------------------------------------------
  //--                                                  ---
  //-- Public data
  //--                                                  ---
  //-------------------------------------------------------
  public JDFAutoNotification.EnumClass iClass = JDFAutoNotification.EnumClass.Information;            // the notification class
  /**
   * Left null, no Type attribute is written.
   */
  public String  iType = null;                           // the type string (default none)
  public String  iAuthor = "";                           // the author name
  /**
   * Left null, the TimeStamp is set to null rather than taken from this field.
   */
  public Date iTimeStamp = null;                         // the time stamp
  public JDFPPers iEmployee = null;                      // the employee data
  public JDFPComment iComment[] = null;                  // arrays of comments
  public JDFAttributeMap iPartMaps[] = null;                // array of Parts
}
