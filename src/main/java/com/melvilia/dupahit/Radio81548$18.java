/*
 * Closes dialog 3 and shows a toast saying that track info could not be fetched.
 */
package com.melvilia.dupahit;

import android.widget.Toast;

final class Radio81548$18
  implements Runnable
{
  final Radio81548 radio;
  
  Radio81548$18(Radio81548 radio)
  {
    this.radio = radio;
  }
  
  @Override
  public final void run()
  {
    radio.removeDialog(3);
    
    Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
  }
}
