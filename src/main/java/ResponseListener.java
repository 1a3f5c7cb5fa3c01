/**
 * Callback pair through which a request reports its reply or an HTTP failure.
 */
public interface ResponseListener
{
  void handleResult(String url,String param );
  
  void handleHttpError( String url,String message );
}
