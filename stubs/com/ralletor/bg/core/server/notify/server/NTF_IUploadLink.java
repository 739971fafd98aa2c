// Stand-in for the outside workflow-server product: a link for uploading files to the notification server.
package com.ralletor.bg.core.server.notify.server;

public interface NTF_IUploadLink
{
	void Close();
}
