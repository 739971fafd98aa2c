/*
 * Maps auditor names to class names read from an Auditors configuration element. To audit a JDF
 * file, it parses the file, reads the auditor name from the root's EG:Auditor attribute and
 * instantiates the mapped class through the stored class loader. ParseInfo fills the map that
 * HandleAudit consults, and SetClassLoader sets the loader LoadClass uses.
 */
package com.dorviza.jdf.core;

import java.io.File;
import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.cip4.jdflib.core.JDFDoc;
import org.cip4.jdflib.node.JDFNode;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class JDF_TAuditHandler {
  private static Logger sLogger        = Logger.getLogger(JDF_TAuditHandler.class);
  private Hashtable    iAuditorInfo    = new Hashtable(5); //Hashtable<String AuditorName, String ClassName>
  private ClassLoader  iClassLoader;

//~ Methods ------------------------------------------------------------------------------------

  void SetClassLoader(ClassLoader cl) {
    iClassLoader = cl;
  }

  Class LoadClass(String aName) throws ClassNotFoundException {
    return Class.forName(aName, true, iClassLoader);
  }

  void ParseInfo(Element aAuditorsInfo) {
    // Any other element name is ignored, leaving the map unchanged.
    if (aAuditorsInfo.getNodeName().equals("Auditors")) {
      for (Node n = aAuditorsInfo.getFirstChild(); n != null; n = n.getNextSibling()) {
        if (n.getNodeType() == Node.ELEMENT_NODE) {
          AddAuditor((Element) n);
        }
      }
    }
  }

  private void AddAuditor(Element aAuditor) {
    String sName = JDF_TUtl.GetTextOfChild(aAuditor, "Name");
    String sCname = JDF_TUtl.GetTextOfChild(aAuditor, "Class");
    // A repeated Name replaces the earlier class name; if either text is null, Hashtable.put
    // throws NullPointerException.
    iAuditorInfo.put(sName, sCname);
  }

  void HandleAudit(File aJDF) throws Exception {
    JDFDoc jdfDoc = JDF_TUtl.File2JDF(aJDF);
    if (jdfDoc == null)
      throw new Exception("Audit failed: invalid JDF file (JDF parser errors):" + aJDF);

    JDFNode jdfNode = jdfDoc.getJDFRoot();
    if (jdfNode == null)
      throw new Exception("Audit failed: invalid JDF file (root does not exist):" + aJDF);

    String auditorName = jdfNode.getAttribute("EG:Auditor");
    if ((auditorName != null) && (auditorName.length() > 0)) {
      String cname = (String) iAuditorInfo.get(auditorName);
      if (cname == null)
        throw new Exception("No Auditor configured for " + auditorName);

      // A fresh auditor is created for each audit through its public no-argument constructor; a
      // class that is not a JDF_IAuditor fails with ClassCastException.
      JDF_IAuditor auditor = (JDF_IAuditor) LoadClass(cname).getConstructor((Class[]) null).newInstance((Object[]) null);
      auditor.audit(aJDF, jdfDoc);
    } else {
      // A missing or empty attribute only logs an error and returns normally.
      sLogger.error("No Auditor specified in JDF " + aJDF);
    }
  }
}
