package open.lpd.printclient;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.net.URI;
import java.net.URISyntaxException;

public class WebServiceConfig{
	private String name;
	private String url;

	private String endPoint="/RestfulService/PrintClientFileUpload";

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	
	@JsonIgnore
	public String getLpdHost() {
		String lpdHost="";
		if (url.toLowerCase().startsWith("lpd://"))
		{
			int hostEnd = url.indexOf('/', 6);
			lpdHost= url.substring(6, hostEnd < 0 ? url.length() : hostEnd); 
		}
		else
		{
			lpdHost="";
		}
		return lpdHost;
	}
	
	
	
	
	@JsonIgnore
	public String getEndPoint() {
		return endPoint;
	}

	public void setEndPoint(String endPoint) {
		this.endPoint = endPoint;
	}
	


	@JsonIgnore
	public String getUrlWithEndpoint() {
		URI baseUrl = null;
		URI mergedUrl = null;
		try {
			baseUrl = new URI(this.url);
			mergedUrl = baseUrl.resolve(endPoint);
		} catch (URISyntaxException e) {
			e.printStackTrace();
			throw new IllegalArgumentException(e);
		}
		return mergedUrl.toString();
	}

	@Override
	public String toString() {
		return "WebServiceConfig{" +
				"name='" + name + '\'' +
				", url='" + url + '\'' +
				", endPoint ='" +endPoint + "\'" + 
				'}';
	}
}
