// Sends one mail through SmtpClient and prints the trail:
//   java -cp target/classes examples/SendMail.java HOST PORT FROM TO
import $core$ipworks$50$996.SmtpClient;
import $core$ipworks$50$996.SmtpListener;

public class SendMail {
  public static void main(String[] args) throws Exception {
    // The listener prints "> " for type 0, "< " for type 1 and "* " for any other type. It prints
    // errors with their code and ignores expand and transfer events.
    SmtpClient smtp = new SmtpClient(new SmtpListener() {
      public void firePITrail(int type, String text) {System.out.println((type == 0 ? "> " : type == 1 ? "< " : "* ") + text);}
      public void fireExpand(String member) {}
      public void fireStartTransfer() {}
      public void fireTransfer(int bytesTransferred) {}
      public void fireEndTransfer() {}
      public void fireError(int code, String description) {System.out.println("error " + code + ": " + description);}
    }, null);
    // Arguments are read by position as host, port, sender and recipient. A missing one throws
    // ArrayIndexOutOfBoundsException, and a non-numeric port throws NumberFormatException.
    smtp.setMailServer(args[0]);
    smtp.setMailPort(Integer.parseInt(args[1]));
    smtp.setFrom(args[2]);
    smtp.setSendTo(args[3]);
    smtp.setSubject("Hello from the example");
    smtp.setAltBody("This mail was sent by examples/SendMail.java.\n");
    // No connect call comes first, since the tests show sendMail opening the connection itself.
    smtp.sendMail();
    smtp.disconnect();
  }
}
