package com.syrorio.jbroker.console;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;

//  CellWrapper -
//  Encapsulates a Cell inside our JComponent extension.
//  This will be added to our panel that is displayed on the graphics environment.
final class CellWrapper extends JComponent
{
   protected Cell  cell;


   protected CellWrapper(Cell c)
   {
      this.cell = c;
      // Only a layout hint; paintComponent draws into whatever size the component actually gets.
      setPreferredSize(new Dimension(480, 320));
   }

   // Define get and set methods for the parameters.
   protected Cell getCell()
   {
      return cell;
   }

   protected void paintComponent(Graphics g)
   {
      Graphics2D g2 = (Graphics2D) g;
      Rectangle2D area;
      Dimension d = getSize();
      Insets insets = getInsets();

      // Define the area on which we will draw the Cell. Account for any insets.
      area = new Rectangle2D.Double(insets.left, insets.top,
                                    d.getWidth () - insets.left - insets.right,
                                    d.getHeight () - insets.top - insets.bottom);
      // Draw the Cell.
      cell.draw(g2, area);
   }
}
