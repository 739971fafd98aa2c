/*
 * Stores and fetches serialized objects as string-keyed records of the parent records file. Writes
 * serialize the object through a reusable byte buffer into one shared Record, and reads feed the
 * record's bytes to a shared input serializer. Each instance owns a single Record, buffer and pair
 * of serializers, so every public call locks the Record and calls on the same instance run one at
 * a time.
 */
package com.ralletor.bg.core.server.utl.dbase;

import com.ralletor.bg.core.server.bgtypes.BG_TInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TOutputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class BGRecordsFile extends RecordsFile
{
  private Record iRec;
  private DbByteArrayOutputStream iStreamer1;
  private BG_TOutputStream iStreamer2;  // outgoing stream serializer
  private BG_TInputStream iInflater2;	  // incoming stream serializer



  /**
   * Construct a BGRecordsFile
   *
   */
  public BGRecordsFile(String dbPath, int initialSize) 
    throws IOException, RecordsFileException 
  {
    super(dbPath, initialSize);
    // Must run after the parent constructor, because the helpers it creates are used by every
    // object call.
    Initialize();	
  }
    
  /**
   * Construct a BGRecordsFile
   *
   */
  public BGRecordsFile(String dbPath, String accessFlags) 
    throws IOException, RecordsFileException 
  {
    super(dbPath, accessFlags);
    Initialize();
  }

  private void Initialize() throws IOException
  {	
    iRec     = new Record();
    iStreamer1 = new DbByteArrayOutputStream( 4096 );
    iStreamer2 = new BG_TOutputStream( iStreamer1 );
	
    // A one-byte placeholder source; GetObject swaps in the record's bytes before each read.
    iInflater2 = new BG_TInputStream( new ByteArrayInputStream(new byte[1]) );
  }

  public final Object GetObject(String id)
    throws IOException, RecordsFileException
  {
    Object obj = null;
    // The lock on iRec also guards the shared serializers, which every call reuses.
    synchronized ( iRec )
    {
      iRec.setKey( id );      
      readRecord( iRec );
      
      iInflater2.SetInputStream(
		       new ByteArrayInputStream( iRec.getData() )
			);
      obj = iInflater2.ReadObject();
    }
    return obj;
  }  

  public final void InsertObject(String id, Object obj)
    throws IOException, RecordsFileException
  {
    synchronized ( iRec )
    {
      iRec.setKey( id );    
      // Reset drops the previous object's bytes, so the record holds only this object.
      iStreamer1.reset();
      iStreamer2.WriteObject( obj );
      // Only the first size() bytes of the buffer belong to this object, so the count is passed
      // with it.
      iRec.setData( iStreamer1.GetBuffer(), iStreamer1.size() );
      insertRecord( iRec );
    }	
  }

  public final void UpdateObject(String id, Object obj)
    throws IOException, RecordsFileException
  {
    synchronized ( iRec )
    {
      iRec.setKey( id );    
      iStreamer1.reset();
      iStreamer2.WriteObject( obj );
      iRec.setData( iStreamer1.GetBuffer(), iStreamer1.size() );
      updateRecord( iRec );
    }	
  }
}
