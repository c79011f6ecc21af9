/*
 * Shows an about screen whose HTML text holds the version from Main.MAIN_VERSION and the device's
 * Android release. Its button opens a download address through an ACTION_VIEW intent.
 */
package com.ralsadex.mobmedidor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

public class AcercaDe extends Activity implements OnClickListener{
	
	TextView etInfo;
	Button btnActualizar;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.acercade);
	    
	    etInfo = (TextView)findViewById(R.id.txtAcercaDe);
	    
	    String Info;
	    
	    // The markup is built as HTML so that Html.fromHtml renders the line breaks and the bold
	    // version line.
	    Info = "<br><b>Versión " + Main.MAIN_VERSION + "</b> - Empresa Ejemplo<br>"
	    		+ "Todos los Derechos Reservados<br>"
	    		+ "Versión Android " + Build.VERSION.RELEASE;
	    
	    etInfo.setText(Html.fromHtml(Info));
	    
	    btnActualizar = (Button)findViewById(R.id.btnActualizar);
	    btnActualizar.setOnClickListener(this);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();	
	}

    @Override
    public void onClick(View v) {
        // The activity listens for its own button, so the click is matched by comparing the view's
        // identity.
        if (v == btnActualizar)
        {
            startActivity(
                    new Intent(Intent.ACTION_VIEW, 
                            Uri.parse("https://downloads.example/download/MobileMedidor.apk")));
        }       
    }
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	
}
