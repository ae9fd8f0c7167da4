package belveto;

class RPOOLINFO
{
	long pos; /* posizione risorsa nel pool */
	long len; /* lunghezza in bytes della risorsa nel pool */
}
