package standin;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.marketmaker.pmweb.exda.AsyncState;
import de.marketmaker.pmweb.exda.AuthConfig;
import de.marketmaker.pmweb.exda.DocumentOrigin;
import de.marketmaker.pmweb.exda.LayoutDocumentType;
import de.marketmaker.pmweb.exda.PersonInitData;
import de.marketmaker.pmweb.exda.QueryResponseState;
import de.marketmaker.pmweb.exda.ServicesUrlName;
import de.marketmaker.pmweb.exda.ShellMMType;
import de.marketmaker.pmweb.exda.UMRightBody;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host's database, the seed of {@link BackendStandIn}: read from one JSON file,
 * by default backend-data.json beside this class.
 */
public class BackendData {

  /** Rights per session token. */
  public Map<String, List<Right>> rights = new LinkedHashMap<>();
  /** Persons with the owners ("ST_DEPOT:D-100") they are linked to. */
  public List<Person> persons = new ArrayList<>();
  public List<LayoutDocumentType> documentTypes = new ArrayList<>();
  public List<AsyncItem> asyncItems = new ArrayList<>();
  /** Whether the copy DMS answers; a store that allows the copy fails with a CC error if not. */
  public boolean ccDmsAvailable = true;
  /** The service configuration: auth settings with the password in plain text. */
  public AuthConfig auth;
  /** Service URLs; "{rest}" stands for the address of the REST stand-in. */
  public Map<ServicesUrlName, String> serviceUrls = new LinkedHashMap<>();
  public String language;

  public static class Right {
    public ShellMMType type;
    public String id;
    public List<UMRightBody> rights = new ArrayList<>();
  }

  public static class Person {
    public List<String> owners = new ArrayList<>();
    public PersonInitData person;
  }

  public static class AsyncItem {
    public String handle;
    public AsyncState state;
    public QueryResponseState queryResponseState = QueryResponseState.QRS_OK;
    public String layoutName;
    public String documentName;
    public String documentType;
    public String fileType;
    public DocumentOrigin origin;
    public String activityInstanceGuid;
    /** The report's content as text. */
    public String content;
  }

  public static BackendData load(String path) throws IOException {
    ObjectMapper mapper = new ObjectMapper();
    if (path == null || path.isEmpty()) {
      try (InputStream in = BackendData.class.getResourceAsStream("backend-data.json")) {
        return mapper.readValue(in, BackendData.class);
      }
    }
    return mapper.readValue(new File(path), BackendData.class);
  }
}
