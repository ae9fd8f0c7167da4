/*
 * Holds per-text state; init clears chaptsz and sz and calls set(32) on agP and agS.
 */
package belveto;

public class TEXT
{
	AGHOTC agHC=new AGHOTC();
	AGMEMI agP=new AGMEMI();
	AGROW agR=new AGROW();
	AGMEMI agS=new AGMEMI();
	String chaptsz;
	byte[] sz;
	
	public TEXT()
	{
		chaptsz="";
	}
	void init()
	{
		chaptsz="";
		sz=null;
		agP.set(32);
		agS.set(32);
	}
}
