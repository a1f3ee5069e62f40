/*
 * Entry point that builds one GameCanvas on the first start, makes it current and runs it on its
 * own thread. Later starts and pauses forward to the canvas's show and hide notifications.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Gamelet extends MIDlet 
{
    static Gamelet instance;
    private GameCanvas gameCanvas;
    
    public void startApp() 
    {
        if (this.gameCanvas != null)
        	this.gameCanvas.showNotify();         
        else 
        { 
            instance = this;
            this.gameCanvas = new GameCanvas();            
            Display.getDisplay(this).setCurrent(gameCanvas);
            new Thread(this.gameCanvas).start();
        }        
    } 

    public void pauseApp() 
    {
    	if (this.gameCanvas != null) 
    		this.gameCanvas.hideNotify();        
    }

    public void destroyApp(boolean flag) 
    {  	   
    }

	/**
	 * Returns the application property, or defaultValue when it is absent or the lookup throws,
	 * for example before startApp has set instance.
	 */
	public static String getAppPropertyOr(String key, String defaultValue) 
	{
		try 
		{
			String value = Gamelet.instance.getAppProperty(key);
			if (value != null) 
				return value;
			return defaultValue;
		} 
		catch (Exception ex) 
		{
			return defaultValue;
		}
		
	}
}
