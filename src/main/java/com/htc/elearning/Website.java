/*
 * Holds a website element's URL and HTML5 flag, which default to an empty URL and true; copy
 * transfers both fields.
 */
package com.htc.elearning;

public class Website {

	public String html5_url;
	public boolean is_html5;
	
	public Website()
	{
		html5_url = "";
		is_html5 = true;
	}
    
	public void copy(final Website element){	
		this.html5_url = element.html5_url;
		this.is_html5 = element.is_html5;
	}
	
	public void setUrl(String url)
	{
		this.html5_url = url;
	}
	
	public String getUrl()
	{
		if(html5_url.length()>0)
		{
			return html5_url;
		}
		else
		{
			return "";
		}
	}
	
	public boolean isHtml5()
	{
		return is_html5;
	}
	
}
