/*
 * Builds the disposable diagnostics window: a QM_TPanel over the given model fills the frame's
 * centre, and a QM_TPanelSubscr built from the subscription model is added to it as an extra tab.
 * The panel also supplies the frame's menu bar. Closing or disposing the window runs BGFree, which
 * frees the menu bar, the content pane and the model before the real JFrame dispose.
 */
package com.dorviza.jdf.qmon;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import java.awt.BorderLayout;
import java.awt.Container;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

import org.apache.log4j.Logger;

/**
 * mainframe for JDF message handling diagnostics
 */
class QM_TFrame extends JFrame implements BG_IFreeable
{
  private static Logger sLogger=Logger.getLogger(QM_TFrame.class);
  private QM_TModel iModel; // application model
  private QM_TPanel iMainPanel; // main panel

/**
 * ctor
 * @param pModel QM_TModel
 * @param pSig subscription model
 */
QM_TFrame(QM_TModel pModel,QM_TModelSubscr pSig){
  final String icName="fdiagnicon";
  setIconImage(BG_TImageIcon.LoadImageFor(icName).getImage());

  setTitle(Loc.translate("qmon.fr.tit"));
  // Closing the window calls the overridden dispose, so a close also frees the model given to the
  // constructor.
  setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

  iModel=pModel;
  iMainPanel=new QM_TPanel(iModel);

  QM_TPanelSubscr lPSig= new QM_TPanelSubscr(pSig);
  iMainPanel.AddToTab("qm.tab.sig",lPSig);

  Container lContent=getContentPane();
  lContent.setLayout(new BorderLayout());
  lContent.add("Center",iMainPanel);
  // menustructure
  setJMenuBar(iMainPanel.CreateMenuStructure());
  getRootPane().setBorder(null); // prevent borders when they are not requested
  // Sizing comes last, once the panel, the tab and the menu bar are all in place.
  pack();
}

/**
 * getter model
 * @return QM_TModel
 */
QM_TModel GetModel(){ return iModel; }

public void BGFree(){
  sLogger.debug( "BGFree");
  // A null menu bar is skipped here, and setJMenuBar(null) then detaches whatever was installed.
  if(getJMenuBar()!=null){
    BG_TFree.BGFree(getJMenuBar());
  }
  setJMenuBar(null);
  BG_TFree.BGFree(getContentPane());

  if(iModel!=null)
    iModel.BGFree();
  iMainPanel=null;
  // Calls JFrame's own dispose through super, so the override below is not entered again.
  super.dispose();
}

@Override
public void dispose(){
  // Every dispose, including one from a window close, does the full BGFree cleanup.
  BGFree();
}


}
