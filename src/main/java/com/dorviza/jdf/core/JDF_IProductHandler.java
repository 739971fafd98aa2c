/*
 * Abstract JDF handler that classifies a job's node tree as pure product intent or as containing
 * work, and derives task names from ticket paths. isPureIntent and containsWork walk the child
 * nodes listed by getvJDFNode. For each node, isWork decides by the node's type and asks iFac
 * whether a process type, or a process group's category and type set, is supported. Handle records
 * the original document name after the base handling. The static block sets a BG_TBGTypes stream
 * option once, when the class loads.
 */
package com.dorviza.jdf.core;

import com.ralletor.bg.core.server.bgtypes.BG_TBGTypes;

import java.util.ArrayList;
import java.util.StringTokenizer;

import org.cip4.jdflib.core.VElement;
import org.cip4.jdflib.node.JDFNode;

abstract public class JDF_IProductHandler extends JDF_IHandler {
  public final static String sTNT_JobDir = "T_JobDir";
  public final static String sTNT_JobName = "T_JobName";
  public final static String sTNT_BSServer = "T_BSServer";

  private final static String sJFTicketPrefix = "jft://";
  protected final static String sBSPage = "BSP:";
  protected final static String sBSPageSrc = "SRC_";
  protected final static String sBSPageUpl = "UPL_";

  // Config params
  final static String sJC_Depth = "Depth";
  final static String sJC_Name = "Name";
  final static String sJC_Dir = "Dir";
  final static String sJC_Template = "Templ";
  final static String sJC_CopyArr = "Copy";
  final static String sJC_Cat2XP = "Cat2XP";
  final static String sJC_Cat3XP = "Cat3XP";
  final static String sJC_Cat4XP = "Cat4XP";
  final static String sJC_Cat5XP = "Cat5XP";
  final static String sJC_Cat6XP = "Cat6XP";
  final static String sJC_Cat7XP = "Cat7XP";
  final static String sJC_JPXPaths = "JPXPaths";
  final static String sJC_JIDHint = "JIDHint";

  static {
    BG_TBGTypes.SetStreamAnyDateClass(true);
  }

  //~ Instance fields ----------------------------------------------------------------------------

  protected String iDocName;
  //~ Methods ------------------------------------------------------------------------------------

  protected void SetJobCreationParams(JDF_TFW.TJobCreationParams aResult) {
  }

  protected void SetPagesParams(JDF_TFW.TPagesParams aResult) {
  }

  // True if the node holds only product intent and no work
  protected boolean isPureIntent() {
    return (isPureIntent(getNode()));
  }

  /**
   * A node is pure intent only when none of its listed children is work and every child is a
   * Product node that is itself pure intent. A node without children counts as pure intent once
   * the work check has passed.
   */
  private boolean isPureIntent(JDFNode aNode) {
    if (containsWork(aNode))
      return false;

    VElement vNode = aNode.getvJDFNode("", JDFNode.EnumActivation.Unknown, true);
    if (vNode == null)
      return true;

    for (int i = 0; i < vNode.size(); i++) {
      JDFNode node = (JDFNode) (vNode.elementAt(i));

      JDFNode.EnumType nt = JDFNode.EnumType.getEnum(node.getType());

      if (!JDFNode.EnumType.Product.equals(nt))
        return false;

      if (!isPureIntent(node))
        return false;
    }
    return true;
  }

  protected boolean containsWork() {
    return (containsWork(getNode()));
  }

  /**
   * Returns true as soon as any listed child is work. Product children never count as work, so
   * work nested under a product child is not found here; isPureIntent reaches it by recursing into
   * each product child.
   */
  private boolean containsWork(JDFNode aNode) {
    VElement vNode = aNode.getvJDFNode("", JDFNode.EnumActivation.Unknown, true);
    if (vNode == null)
      return false;

    for (int i = 0; i < vNode.size(); i++) {
      JDFNode node = (JDFNode) (vNode.elementAt(i));
      if (isWork(node))
        return true;
    }
    return false;
  }

  /**
   * Product and Combined nodes never count as work. A ProcessGroup counts when any child is work,
   * or, when it has no children, when iFac supports its category and Types list. Any other node
   * counts when iFac supports its type.
   */
  private boolean isWork(JDFNode node) {
    JDFNode.EnumType nt = JDFNode.EnumType.getEnum(node.getType());
    if (JDFNode.EnumType.Product.equals(nt))
      return false;

    if (JDFNode.EnumType.ProcessGroup.equals(nt)) {
      VElement vNode = node.getvJDFNode("", JDFNode.EnumActivation.Unknown, true);
      if ((vNode == null) || (vNode.size() <= 0)) {
        // keine Unterknoten
        String types = node.getAttribute("Types");

        // A childless group without a Types attribute is not work.
        if ((types == null) || (types.length() <= 0))
          return false;

        // Attribut "Types" existiert

        ArrayList colTypes = new ArrayList(3);
        // Types is split on single spaces, for example "Imposition Preflight" becomes the two
        // entries Imposition and Preflight.
        StringTokenizer st = new StringTokenizer(types, " ");
        while (st.hasMoreTokens())
          colTypes.add(st.nextToken());

        if (iFac.IsSupportedGrayBox(node.getCategory(), colTypes))
          return true;

        return false;
      }

      for (int i = 0; i < vNode.size(); i++) {
        JDFNode node2 = (JDFNode) (vNode.elementAt(i));
        if (isWork(node2))
          return true;
      }

      return false;
    }

    if (JDFNode.EnumType.Combined.equals(nt))
      return false;

    if (iFac.IsSupportedProcess(node.getType()))
      return true;

    return false;
  }

  /**
   *  Method IsLicensed
   *
   *
   *  @return    a boolean
   *
   */
  public boolean IsLicensed() {
    return true;
  }

  @Override
  public void Handle(JDFNode aJDFJob, JDF_TFileContext aFileContext) {
    // The base handling runs first, then the document name is taken from the file context;
    // aFileContext is dereferenced here, so a null context throws.
    super.Handle(aJDFJob, aFileContext);

    iDocName = aFileContext.CalcOrigJDFName();
  }

  public void PostHandle() {
    return;
  }

  public static String TaskNameFromTicketName(String aName) {
    int iStart = 0;
    if (aName.startsWith("/"))
      iStart = 1;
    else if (aName.startsWith(sJFTicketPrefix))
      iStart = 1 + aName.indexOf('/', sJFTicketPrefix.length());

    int iEnd = aName.indexOf('/', iStart);

    String sTaskName = null;
    // When no slash follows iStart, indexOf gives -1 and substring throws; the catch turns that
    // into a null result.
    try {
      sTaskName = aName.substring(iStart, iEnd);
    } catch (Throwable t) {
    }

    return sTaskName;
  }
}
