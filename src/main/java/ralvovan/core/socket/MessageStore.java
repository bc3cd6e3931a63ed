/*
 * Buffers byte messages for one relay connection with flow control, numbering each by count and
 * stream offset, and writes them to an output stream on request. Producers call add, which blocks
 * while the store is suspended or while the unsent bytes would exceed the configured message size.
 * Consumers call send, which drains the pending messages into a history list so that a later reset
 * can replay them. Every method works under the object's monitor, and wait/notifyAll lets add,
 * send and writeWaitFor wake one another. Single bytes 224 and 255 are written by noop and
 * terminate, and 225 precedes the replay offset after a reset.
 */
package ralvovan.core.socket;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import lib.io.IOHandler;

import ralvovan.core.constant.CoreTypes;
import ralvovan.core.constant.ParamNames;
import ralvovan.core.constant.Statics;

/**
 * Message storage for a relay connection
 */
public class MessageStore implements ParamNames, CoreTypes {
   /**
    * Messages added but not yet sent, in increasing offset order; send removes them from the
    * front.
    */
   private List messageList;
   /**
    * Messages already sent, kept in order so reset can put them back in front of messageList; add
    * trims this history to about messageSize bytes.
    */
   private List messageListOld;
   private String relayType;
   private String messageId;
   private int currentCount= 0;
   private long currentTotal= 0;
   private boolean suspend= false;
   private boolean stopped= false;

   /**
    * Both lists start empty, so the first added message gets count 1 and offset 0.
    */
   public MessageStore(String relayType, String messageId) {
      this.relayType= relayType;
      this.messageId= messageId;
      messageList= new ArrayList();
      messageListOld= new ArrayList();
   }


   /**
    * Get the relay type
    * @return relay type
    */
   public String getRelayType() {
      return relayType;
   }


   /**
    * Get the message id
    * @return message id
    */
   public String getMessageId() {
      return messageId;
   }


   /**
    * Set the current total
    * @param total current total
    */
   public void setCurrentTotal(long total) {
      currentTotal= total;
   }


   /**
    * Get the current total
    * @return current total
    */
   public long getCurrentTotal() {
      return currentTotal;
   }


   /**
    * Add a message
    * @param bytes bytes to add
    * @return the added message, or null if the store is stopped
    */
   public Message add(byte[] bytes) throws IOException {
      synchronized(this) {
         // Once stopped, add never stores anything and returns null; notifyAll still wakes any
         // other waiters so they can see the flag.
         if(stopped) {
            notifyAll();
            return null;
         }

         // READ_TIMEOUT is in seconds and bounds both the suspend wait and the size wait below.
         int timeout= Statics.conf.getInteger("SERVER_CONF", "READ_TIMEOUT");

         if(suspend) {
            long start= System.currentTimeMillis();
   
            // wait(50) releases the monitor so restart or stop can change the flags; the loop
            // throws once more than timeout seconds have passed.
            while(suspend && !stopped) {
               if(System.currentTimeMillis()-start > timeout*1000L) {
                  throw new IOException("could not add message (timeout)");
               }
   
               try {
                  wait(50);
               }
               catch(Exception e) {
                  throw new IOException(""+e);
               }
            }
         }

         // Stop may have been called during the suspend wait, so the flag is checked again.
         if(stopped) {
            notifyAll();
            return null;
         }
   
         int count= 1;
         long offset= 0;
   
         // Count and offset continue from the newest message, pending or sent, so the numbering
         // stays continuous across sends; for example a previous message at offset 50000 with 1000
         // bytes gives offset 51000.
         Message previous= null;
         if(messageList.size() > 0) {
            previous= (Message)messageList.get(messageList.size()-1);
         }
         if(previous == null) {
            if(messageListOld.size() > 0) {
               previous= (Message)messageListOld.get(messageListOld.size()-1);
            }
         }
         if(previous != null) {
            count= previous.count+1;
            offset= previous.offset +previous.bytes.length;
         }
   
         int messageSize= Statics.conf.getInteger("SERVER_CONF", "MESSAGE_SIZE");
         // A configured size of 0 falls back to 51200 bytes.
         if(messageSize == 0) messageSize= 51200;

         long currentSize= 0;
         if(messageList.size() > 0) {
            long start= System.currentTimeMillis();
            while(true) {
               if(stopped) {
                  notifyAll();
                  return null;
               }

               // send may empty the list while this thread waits, and then there is nothing left
               // to limit.
               if(messageList.size() == 0) break;

               Message message= (Message)messageList.get(0);
               // Window from the oldest unsent byte to the end of the new message; with the first
               // pending message at offset 0, new offset 51000 and 300 new bytes it is 51300,
               // which exceeds 51200, so add waits for send to drain the front.
               currentSize= (offset + bytes.length)-message.offset;

               if(currentSize <= messageSize) {
                  break;
               }

               if(System.currentTimeMillis()-start > timeout*1000) {
                  String s= "could not add message. "+ currentSize +" > "+ messageSize;
                  throw new IOException(s);
               }

               try {
                  wait(50);
               }
               catch(Exception e) {
                  throw new IOException(""+e);
               }
            }
         }

         long oldSize= 0;
         if(messageListOld.size() > 0) {
            while(true) {
               Message oldest= (Message)messageListOld.get(0);
               Message newest= (Message)messageListOld.get(messageListOld.size()-1);

               // Span of the sent history; for two sent messages at offsets 0 and 30000 with 30000
               // bytes each it is 60000, so the first is discarded, leaving 30000.
               oldSize= newest.offset + newest.bytes.length-oldest.offset;
               if(oldSize <= messageSize) break;
               // The newest sent message is always kept, even when it alone is larger than
               // messageSize, because count and offset continue from it.
               if(messageListOld.size() == 1) break;

               Message discarded= (Message)messageListOld.remove(0);
               if(Statics.stdout) {
                  System.out.println("#MessageStore: discarded bytes="+ discarded.bytes.length +" count="+ discarded.count +" offset="+ discarded.offset +" currentSize="+ currentSize +" oldSize="+ oldSize);
               }
            }
         }

         Message message= new Message();
         message.messageId= messageId;
         message.count= count;
         message.offset= offset;
         message.bytes= bytes;
         messageList.add(message);

         if(Statics.stdout) {
            System.out.println("#MessageStore: add bytes="+ bytes.length +" count="+ count +" offset="+ offset +" currentSize="+ currentSize +" oldSize="+ oldSize);
         }

         // Wakes send-side waiters such as writeWaitFor, and any add waiting for space.
         notifyAll();
         return message;
      }
   }


   /**
    * Gets the end offset of the last stored message
    * @return total bytes stored so far
    */
   public long getTotal() {
      // Returns the end offset of the newest message, pending first, then sent, or 0 when both
      // lists are empty.
      synchronized(this) {
         long total= 0;
         Message message= null;
         if(messageList.size() > 0) {
            message= (Message)messageList.get(messageList.size()-1);
         }
         if(message == null) {
            if(messageListOld.size() > 0) {
               message= (Message)messageListOld.get(messageListOld.size()-1);
            }
         }
         if(message != null) {
            total= message.offset +message.bytes.length;
         }
         notifyAll();
         return total;
      }
   }


   /**
    * Send a message
    * @param os output stream
    * @param escape if TRUE escape the current array of bytes
    * @param reset if TRUE send all messages stored in MessageStore
    * @return bytes copied
    */
   public int send(OutputStream os, boolean escape, boolean reset) throws IOException {
      synchronized(this) {
         int byteCount= 0;
   
         // Only an escaped send with reset replays history: sent messages go back to the pending
         // list, and the offset of the first one is written as decimal text after byte 225 and
         // ended by a newline.
         if(escape && reset) {
            reset();
   
            if(messageList.size() > 0) {
               Message message= (Message)messageList.get(0);
               long total= message.offset;

               String s= ""+total;
               os.write(225);
               IOHandler.write(os, s+"\n");
            }
         }
   
         while(true) {
   
            if(messageList.size() == 0) break;
   
            Message message= (Message)messageList.get(0);
   
            try {
               byte[] bytes= message.bytes;
               for(int c= 0; c < message.bytes.length; c++) {
                  int v= bytes[c]&0xFF;
   
                  // control byte values are prefixed with 254
                  if(escape) {
                     // These four values are the stream's control bytes, so an escaped data byte
                     // is preceded by 254 to tell it apart from a real control byte.
                     if(v == 254 ||
                        v == 224 ||
                        v == 225 ||
                        v == 255) {
                        os.write(254);
                     }
                  }
                  os.write(v);
                  byteCount++;
               }
               // Each message is flushed before it moves to the history, so a message is only
               // marked sent after a whole write without an exception.
               os.flush();

               if(Statics.stdout) {
                  System.out.println("#MessageStore: send "+ bytes.length);
               }

               message= (Message)messageList.remove(0);
               messageListOld.add(message);
            }
            catch(Exception e) {
               if(Statics.stdout) {
                  e.printStackTrace();
               }
               String s= "could not send message. "+ e;
               throw new IOException(s);
            }
         }
         notifyAll();
         return byteCount;
      }
   }


   /**
    * Writes a buffer once all pending messages have been sent
    * @param os output stream
    * @param bytes array of bytes to write
    */
   public void writeWaitFor(OutputStream os, byte[] bytes) throws IOException {
      if(Statics.stdout) {
         System.out.println("#MessageStore.writeWaitFor");
      }

      // The budget drops by 50 on each pass, about 1200 passes of wait(50); a pass ends early if
      // it is woken by notifyAll.
      long wait= 60000;
      while(wait > 0) {
         synchronized(this) {

            // The buffer is written only after send has drained every pending message, so it
            // cannot slip in ahead of queued data; a null stream just ends the wait.
            if(messageList.size() == 0) {
               if(os != null) {
                  os.write(bytes, 0, bytes.length);
                  os.flush();
               }
               notifyAll();
               break;
            }

            if(Statics.stdout) {
               System.out.println("#MessageStore.writeWaitFor WAIT");
            }
            try {
               wait(50);
            }
            catch(Exception e) {
               throw new IOException(""+e);
            }
            wait-= 50;
         }
      }

      // A break leaves wait above 0, so only running out of the budget reaches this exception.
      if(wait <= 0) {
         throw new IOException("could not write message (timeout)");
      }
   }


   /**
    * Reset all messages
    */
   private void reset() {
      if(Statics.stdout) {
         System.out.println("#MessageStore.reset: "+ messageId);
      }

      synchronized(this) {
         // Walks the history from its newest end and inserts each at index 0, so history [A,B] and
         // pending [C] become [A,B,C] in their original order.
         for(int c= 0; c < messageListOld.size(); c++) {
            Message message= (Message)messageListOld.get(messageListOld.size()-c-1);
            messageList.add(0, message);
         }
         messageListOld.clear();
         currentCount= 0;

         notifyAll();
      }
   }


   /**
    * Suspend adding messages
    */
   public void suspend() {
      if(Statics.stdout) {
         System.out.println("#MessageStore.suspend: "+ messageId);
      }

      synchronized(this) {
         // While set, add waits instead of storing, up to READ_TIMEOUT seconds, then throws.
         suspend= true;
         notifyAll();
      }
   }


   /**
    * Restart adding messages
    */
   public void restart() {
      if(Statics.stdout) {
         System.out.println("#MessageStore.restart: "+ messageId);
      }

      synchronized(this) {
         suspend= false;
         notifyAll();
      }
   }


   /**
    * Stop message store
    */
   public void stop() {
      if(Statics.stdout) {
         System.out.println("#MessageStore.stop: "+ messageId);
      }

      synchronized(this) {
         // Pending add calls wake up, see the flag and return null.
         stopped= true;
         notifyAll();
      }
   }


   /**
    * Get stopped flag
    * @return stopped flag
    */
   public boolean stopped() {
      synchronized(this) {
         return stopped;
      }
   }


   /**
    * Send noop.
    * @param os output stream
    */
   public void noop(OutputStream os) throws IOException {
      if(Statics.stdout) {
         System.out.println("#MessageStore.noop");
      }

      synchronized(this) {
         if(os != null) {
            // A single unescaped 224 byte; a null stream writes nothing but still notifies
            // waiters.
            os.write(224);
            os.flush();
         }
         notifyAll();
      }
   }


   /**
    * Terminate Message Store.
    * @param os output stream
    */
   public void terminate(OutputStream os) throws IOException {
      if(Statics.stdout) {
         System.out.println("#MessageStore.terminate: "+ messageId);
      }

      synchronized(this) {
         if(os != null) {
            // A single unescaped 255 byte; the stored messages are kept and the stopped flag is
            // left unchanged.
            os.write(255);
            os.flush();
         }
         notifyAll();
      }
   }
}
