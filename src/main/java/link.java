/**
 * Singly linked node holding one object and the next node.
 */
public class link {
   public Object _ob;
   public link _next;

   link(Object ob, link next) {
      _ob = ob;
      _next = next;
   }
}
