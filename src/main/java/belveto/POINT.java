/*
 * Plain pair of integer coordinates, set once by the constructor.
 */
package belveto;

public class POINT
{
	int m_x, m_y;

	public POINT (int xx, int yy)
	{
		m_x = xx;
		m_y = yy;
	}
}
