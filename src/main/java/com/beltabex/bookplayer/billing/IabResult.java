package com.beltabex.bookplayer.billing;

/**
 * Represents the result of an in-app billing operation.
 * A result is composed of a response code (an integer) and possibly a
 * message (String). The message is available through {@link #getMessage()}.
 * You can also inquire whether a result is a success or a failure by
 * calling {@link #isSuccess} and {@link #isFailure()}.
 */
public class IabResult 
{
	// Response code returned by the in-app billing API
    int responseCode;
    
    // Message string associated with the result
    String message;

	/**
	 * The stored message always ends with the description of the response code, so logs show the
	 * code's meaning even when a caller passes its own text.
	 */
	public IabResult(int response, String message) 
	{
	    responseCode = response;
	    
	    // A null, empty or whitespace-only message falls back to the bare response description.
	    if (message == null || message.trim().length() == 0) 
	    {
	        this.message = BillingHelper.getResponseDesc(response);
	    } 
	    else 
	    {
	        this.message = message + " (response: " + BillingHelper.getResponseDesc(response) + ")";
	    }
	}
	
	public String getMessage() 
	{ 
	    return message; 
	}
    
	public boolean isFailure() 
	{
	    return !isSuccess();
	}
	
	public boolean isSuccess() 
	{
	    // Only response code zero counts as success; every other value, including negative ones,
	    // is a failure.
	    return responseCode == 0;
	}
	
	@Override
	public String toString() 
	{ 
	    return "IabResult: " + getMessage();
	}

};
