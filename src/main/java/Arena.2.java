public final class Arena extends Actor implements ItemConstants
{

  private void fillPattern( int[] target, int kind, int variant )
  {
    // -86065491 stands for the actor's current action
    int[] out = target == null ? bounds : target;
    // A kind of -86065491 resolves to the current actionGroup and a variant of -86065491 to the
    // current actionId, so callers can ask for the box of the action in progress.
    int resolvedKind = kind == -86065491 ? actionGroup : kind;
    int resolvedVariant = variant == -86065491 ? actionId : variant;
    GameSprite.resetBox( out );
    int baseX = Offsets.offsetX( this.animationId, this.frameIndex ), baseY = Offsets.offsetY( this.animationId, this.frameIndex );
    // When looking left the frame offsets are negated on both axes before the box is built around
    // them.
    if( isLookingLeft() )
    {
      baseX = -baseX;
      baseY = -baseY;
    }
    // All four box edges start at the same anchor point; each case then widens x by a half-width
    // and grows y upward by a height.
    out[0] = baseX;
    out[1] = baseY;
    out[2] = baseX;
    out[3] = baseY;
    switch( resolvedKind )
    {
      default:
        if( facingLeft )
          out[1] += 6;
        out[0] -= 6;
        out[1] -= 43;
        out[2] += 6;
        out[3] = out[3] + 0;
        applyBounds( out );
        return;
      case 1:
        switch( resolvedVariant )
        {
          case 0:
            // This variant takes a box shifted forward (x from +4 to +11) only when extended reach
            // applies and the actor is not facing left; otherwise control falls through to the
            // default box.
            if( hasExtendedReach() && !facingLeft )
            {
              out[0] += 4;
              out[1] -= 43;
              out[2] += 11;
              out[3] = out[3] + 0;
              break;
            }
            // otherwise handled like any other variant
          default:
            if( facingLeft )
              out[1] += 6;
            // Variant 97 on animation 201 leaves the box reset and returns before applyBounds
            // runs, so bounds are not updated for this frame.
            if( resolvedVariant == 97 && this.animationId == 201 )
            {
              GameSprite.resetBox( out );
              return;
            }
            out[0] -= 6;
            out[1] -= 43;
            out[2] += 6;
            out[3] = out[3] + 0;
            break;
          case 17:
          case 18:
          case 19:
          case 20:
          case 21:
          case 22:
          case 65:
          case 85:
          case 86:
          case 198:
          case 199:
          case 200:
          case 201:
          case 202:
          case 203:
            // This group of variants uses a lower box: height 26 minus a 12 adjustment when
            // facingLeft, giving 14 in that case.
            if( facingLeft )
              out[1] += 12;
            out[0] -= 6;
            out[1] -= 26;
            out[2] += 6;
            out[3] = out[3] + 0;
            break;
          case 102:
            if( facingLeft )
              out[1] += 6;
            // Variant 102 places the box entirely ahead of the anchor, from +18 to +32 on x.
            out[0] += 18;
            out[1] -= 43;
            out[2] += 32;
            out[3] = out[3] + 0;
            break;
        }
        applyBounds( out );
        return;
      case 7:
        switch( resolvedVariant )
        {
          default:
            if( facingLeft )
              out[1] += 8;
            out[0] -= 9;
            out[1] -= 58;
            out[2] += 9;
            out[3] = out[3] + 0;
            applyBounds( out );
            return;
          case 193:
            if( facingLeft )
              out[1] += 8;
            out[0] -= 9;
            out[1] -= 75;
            out[2] += 9;
            // Variant 193 extends the box 75 up and also lifts the bottom edge by 8.
            out[3] = out[3] + -8;
            applyBounds( out );
            return;
        }
      case 12:
        switch( resolvedVariant )
        {
          default:
            if( facingLeft )
              out[1] += 6;
            out[0] -= 6;
            out[1] -= 43;
            out[2] += 6;
            out[3] = out[3] + 0;
            applyBounds( out );
            return;
          case 28:
            if( facingLeft )
              out[1] += 12;
            out[0] -= 6;
            out[1] -= 26;
            out[2] += 6;
            out[3] = out[3] + 0;
            applyBounds( out );
            return;
        }
      case 9:
        // For this kind the facingLeft adjustment applies before the variant switch, so it also
        // affects the boxes that extend below the anchor.
        if( facingLeft )
          out[1] += 6;
        switch( resolvedVariant )
        {
          case 54:
          case 55:
            out[0] -= 6;
            out[1] -= 22;
            out[2] += 6;
            out[3] = out[3] + 0;
            applyBounds( out );
            return;
          case 56:
          case 57:
            out[0] -= 6;
            out[1] -= 7;
            out[2] += 6;
            out[3] = out[3] + 7;
            applyBounds( out );
            return;
          case 130:
          case 131:
          case 132:
          case 133:
          case 134:
            out[0] -= 6;
            // These variants extend the box 43 below the anchor instead of above it.
            out[1] = out[1] + 0;
            out[2] += 6;
            out[3] = out[3] + 43;
            applyBounds( out );
            return;
          default:
            out[0] -= 6;
            out[1] -= 43;
            out[2] += 6;
            out[3] = out[3] + 0;
            applyBounds( out );
            return;
        }
      case 11:
        if( facingLeft )
          out[1] += 6;
        switch( resolvedVariant )
        {
          case 221:
          case 222:
            out[0] -= 6;
            // Here the top edge moves down by 7 and the bottom by 51, so the box lies below the
            // anchor.
            out[1] += 7;
            out[2] += 6;
            out[3] = out[3] + 51;
            applyBounds( out );
            return;
          case 223:
          case 224:
          case 225:
            out[0] -= 6;
            out[1] -= 26;
            out[2] += 6;
            out[3] = out[3] + 0;
            applyBounds( out );
            return;
          default:
            out[0] -= 6;
            out[1] -= 43;
            out[2] += 6;
            out[3] = out[3] + 0;
            applyBounds( out );
            return;
        }
      case 2:
        if( facingLeft )
          out[1] += 6;
        switch( resolvedVariant )
        {
          default:
            out[0] -= 6;
            out[1] -= 43;
            out[2] += 6;
            out[3] = out[3] + 0;
            applyBounds( out );
            return;
          case 61:
            out[0] -= 6;
            out[1] -= 34;
            out[2] += 6;
            out[3] = out[3] + 0;
            applyBounds( out );
            return;
        }
      case 3:
        if( facingLeft )
        {
          out[1] += 6;
          // Variant 156 gets an extra lowering of the top edge: 12 in total when facingLeft, 14
          // otherwise.
          if( resolvedVariant == 156 )
            out[1] += 6;
        }
        else if( resolvedVariant == 156 )
          out[1] += 14;
        switch( resolvedVariant )
        {
          default:
            out[0] -= 6;
            out[1] -= 43;
            out[2] += 6;
            out[3] = out[3] + 0;
            applyBounds( out );
            return;
          case 169:
            out[0] -= 5;
            out[1] = out[1] + 0;
            out[2] += 5;
            out[3] = out[3] + 43;
            applyBounds( out );
            return;
        }
      case 4:
        switch( resolvedVariant )
        {
          default:
            if( facingLeft )
              out[3] -= 6;
            out[0] -= 6;
            out[1] += 16;
            out[2] += 6;
            out[3] = out[3] + 54;
            applyBounds( out );
            return;
          case 149:
          case 151:
          case 152:
            if( facingLeft )
              out[1] += 6;
            out[0] -= 6;
            out[1] -= 43;
            out[2] += 6;
            out[3] = out[3] + 0;
            applyBounds( out );
            return;
        }
    }
  }

  private boolean hasTileOfType( int tile )
  {
    // Positions are fixed point with 8 fractional bits; 3584 is 14 pixels, just under one 15-pixel
    // cell, so faster motion could skip a cell.
    if( this.speedX > 3584 || this.speedY > 3584 )
    {
      // fast movement: check every cell crossed since the previous position
      int[] cells = GameSprite.traceCells( this.prevX >> 8, this.prevY >> 8, this.posX >> 8, this.posY >> 8 );
      for( int n = 1; n <= cells[0]; n++ )
      {
        int col = cells[n] >> 16, row = cells[n] & 0xffff;
        if( Game.tileAtCell( col, row ) == tile )
          return true;
      }
    }
    else
    {
      // The side tile and attackPhase only count while moving diagonally, that is, when both
      // speeds are nonzero; the other sampled tiles count at any speed.
      if( ( this.sideTile == tile || this.attackPhase == tile ) && this.speedX != 0 && this.speedY != 0 || this.headTile == tile || this.centerTile == tile || this.leftTile == tile
          || this.rightTile == tile )
        return true;
      if( Game.tileAt( this.posX, this.posY ) == tile )
        return true;
    }
    return false;
  }

  private boolean allTilesOfType( int x, int tileType )
  {
    // The tileType argument is ignored; this always tests for tile 7 at the top, centre and bottom
    // of the given column.
    if( Game.tileAt( x, bounds[1] ) == 7 
      && Game.tileAt( x, centerY() ) == 7
        && Game.tileAt( x, bounds[3] ) == 7 )
      return true;
    return false;
  }

  private boolean hasTypeSevenNearby()
  {
    if( !allTilesOfType( bounds[0], 7 ) && !allTilesOfType( centerX(), 7 )
        && !allTilesOfType( bounds[2], 7 ) )
      return false;
    return true;
  }

  private void shiftToSide( boolean refresh )
  {
    if( isLookingRight() )
      moveTo( alignToTile( this.posX ) + 3840, bounds[0] );
    else
      moveTo( alignToTile( this.posX ) - 256, bounds[2] );
    setSpeedX( 0 );
    if( refresh )
      refreshBounds();
  }

  private boolean isTypeAdjacent( int dx, int dy, boolean checkLeft,
      boolean checkRight, int tileType )
  {
    // A side that is not checked counts as matching, so the result only depends on the sides
    // requested.
    boolean leftMatches = !checkLeft, rightMatches = !checkRight;
    if( checkLeft
        && Game.tileAt( bounds[0] + dx, bounds[1] + dy ) == tileType )
      leftMatches = true;
    if( checkRight
        && Game.tileAt( bounds[2] + dx, bounds[1] + dy ) == tileType )
      rightMatches = true;
    if( leftMatches && rightMatches )
      return true;
    return false;
  }

  private boolean isLeftBlocked( int dx, int dy )
  {
    return isTypeAdjacent( dx, dy, true, false, 0 );
  }

  private boolean isRightBlocked( int dx, int dy )
  {
    return isTypeAdjacent( dx, dy, false, true, 0 );
  }

  private boolean isLeftHazard( int dx, int dy )
  {
    // Unlike the blocked checks, the hazard checks ignore dy and sample at the top edge.
    return isTypeAdjacent( dx, 0, true, false, 5 );
  }

  private boolean isRightHazard( int dx, int dy )
  {
    return isTypeAdjacent( dx, 0, false, true, 5 );
  }

  private boolean tryBlockedGap()
  {
    // lowerY is 15 pixels (one cell) below upperY in fixed point.
    int upperY = bounds[1] - 7, edgeY = bounds[1], lowerY = bounds[1] - 7
        + 15 * 256;
    if( this.centerTile != 24
        && Game.tileAt( this.posX, upperY ) != 24
        && Game.tileAt( this.posX, lowerY ) != 24 )
      return tryHazardBelow();
    int leftX = bounds[0] - 256, rightX = bounds[2] + 256;
    boolean leftHit = Game.tileAt( leftX, upperY ) == 24
        || Game.tileAt( leftX, edgeY ) == 24;
    boolean rightHit = Game.tileAt( rightX, upperY ) == 24
        || Game.tileAt( rightX, edgeY ) == 24;
    if( leftHit && rightHit )
    {
      setAction( 4, 147 );
      return true;
    }
    // While moving, matching tiles one cell lower on both sides also trigger action 147.
    if( moveDir != 0 )
    {
      boolean leftLowerHit = Game.tileAt( leftX, lowerY ) == 24;
      boolean rightLowerHit = Game.tileAt( rightX, lowerY ) == 24;
      if( leftLowerHit && rightLowerHit )
      {
        setAction( 4, 147 );
        return true;
      }
    }
    return tryHazardBelow();
  }

  private boolean tryHazardBelow()
  {
    // Flag 16384 turns off both hazard checks below.
    if( hasFlag( 16384 ) )
      return false;
    boolean found = false;
    for( int pass = 0; pass < 2; pass++ )
    {
      // First pass samples at the centre, second at the leading edge; found is reassigned each
      // pass, so a lethal hit on the first pass survives only through the fall-trace loop.
      int x = pass == 0 ? this.posX : isLookingLeft() ? bounds[0] : bounds[2];
      found = isLethalTile( Game.tileAt( x, bounds[1] + 1920 ) );
      // On a fall of at least one cell (3840) per frame, every cell-spaced row between the
      // previous and current top edge is sampled so a thin tile is not skipped.
      if( Math.abs( this.posY - this.prevY ) >= 3840 && this.speedY > 0 )
        for( int y = this.prevY
            + ( bounds[1] - this.posY ); y <= bounds[1]; y += 3840 )
          if( isLethalTile( Game.tileAt( x, y + 1920 ) ) )
            found = true;
    }
    if( found )
    {
      setAction( 5, 180 );
      return true;
    }
    // Lethal tiles take precedence; harmful tiles are only checked at the centre once no lethal
    // tile was found.
    found = isHarmfulTile( Game.tileAt( this.posX, bounds[1] + 1920 ) );
    if( Math.abs( this.posY - this.prevY ) >= 3840 && this.speedY > 0 )
      for( int y = this.prevY
          + ( bounds[1] - this.posY ); y <= bounds[1]; y += 3840 )
        if( isHarmfulTile( Game.tileAt( this.posX, y + 1920 ) ) )
          found = true;
    if( found )
    {
      setAction( 5, 171 );
      return true;
    }
    return false;
  }

  private boolean isNearTypeTwentyOne()
  {
    if( !hasFlag( 524288 ) )
      return false;
    int x = isLookingRight() ? bounds[0] : bounds[2];
    int outerX = isLookingRight() ? bounds[0] - 3840 : bounds[2] + 3840;
    if( Game.tileAt( x, bounds[3] + 256 ) == 21 
      || Game.tileAt( outerX, bounds[3] + 256 ) == 21 )
      return true;
    return false;
  }

  private boolean tryPlaceSpecial()
  {
    // Rows and columns are 15-pixel cells (3840 in fixed point); the 1920 half-cell bias rounds to
    // the nearest cell.
    int row = ( bounds[1] - 1920 ) / 3840 + 1;
    int col, sideCol, nextCol, farCol;
    // Action 63 searches on the opposite side to the one being looked at.
    boolean toLeft = actionId != 63 ? isLookingLeft() : isLookingRight();
    if( toLeft )
    {
      col = ( bounds[0] - 1920 ) / 3840;
      sideCol = col + 1;
      nextCol = col - 1;
      farCol = col - 2;
    }
    else
    {
      col = ( bounds[2] + 1920 ) / 3840;
      sideCol = col - 1;
      nextCol = col + 1;
      farCol = col + 2;
    }
    boolean raised = false;
    int tile = Game.tileAtCell( col, row );
    if( actionId == 19 || actionId == 20 || actionId == 21 || actionId == 22
        || actionId == 17 || actionId == 18 )
    {
      row--;
      tile = Game.tileAtCell( col, row );
    }
    // If the tile at the row is below 18, the next row down is used and the raised flag is set,
    // which the fallback at the end needs.
    if( tile < 18 )
    {
      row++;
      raised = true;
    }
    tile = Game.tileAtCell( col, row );
    if( tile == 21 || tile == 23 || tile == 25 || tile == 35 )
    {
      // Placement is refused when solid tiles (9 and up) surround the target cell or the next
      // column above is 18 and up.
      if( Game.tileAtCell( col, row - 1 ) >= 9 
        || Game.tileAtCell( sideCol, row ) >= 9 
          || Game.tileAtCell( sideCol, row - 1 ) >= 9 
            || Game.tileAtCell( nextCol,
                row - 1 ) >= 18 
              || Game.tileAtCell( sideCol,
                  row + 1 ) >= 9 
                || Game.tileAtCell( sideCol, row + 2 ) >= 9 )
        return false;
      if( tile == 25 )
      {
        if( toLeft )
          setPosX( ( col * 15 + 15 ) * 256 );
        else
          setPosX( col * 15 * 256 );
        setAction( 3, 163 );
      }
      else
      {
        if( toLeft )
          setPosX( ( col * 15 + 15 - 3 ) * 256 );
        else
          setPosX( ( col * 15 + 3 ) * 256 );
        if( actionId == 63 )
          setAction( 1, 101 );
        else
          setAction( 1, 100 );
      }
      // The y is one pixel above the bottom of the row's cell.
      setPosY( ( row * 15 - 1 ) * 256 );
      stopMotion();
      return true;
    }
    if( !raised || tile != 20 || actionGroup != 1 )
      return false;
    int here = Game.tileAtCell( col, row );
    int next = Game.tileAtCell( nextCol, row );
    int far = Game.tileAtCell( farCol, row );
    if( here >= 20 && next >= 20 && far >= 20
        || here >= 20 && next == 0 && far == 0 )
    {
      stopMotion();
      if( toLeft )
        setPosX( ( col * 15 + 15 - 6 ) * 256 );
      else
        setPosX( ( col * 15 + 6 ) * 256 );
      setPosY( ( row * 15 - 1 ) * 256 );
      if( next == 0 )
        setAction( 1, 9 );
      else if( actionId == 63 )
        setAction( 1, 101 );
      else
        setAction( 1, 100 );
      return true;
    }
    // This case only changes the action and still reports no placement.
    if( here >= 20 && next >= 20 && far == 0 )
      setAction( 1, 10 );
    return false;
  }

  private boolean canDropLeft()
  {
    if( moveDir < 0 && isLookingLeft() || moveDir > 0 && isLookingRight() )
    {
      int col = moveDir < 0 ? bounds[0] / 3840 - 1 : bounds[2] / 3840 + 1;
      int topRow = bounds[1] / 3840, bottomRow = bounds[3] / 3840, tile = 0;
      for( int row = topRow; row <= bottomRow; row++ )
      {
        tile = Game.tileAtCell( col, row );
        // Tiles below 20, and 24 and 29, stop the drop; canDropRight differs by accepting 29.
        if( tile < 20 || tile == 24 || tile == 29 )
          return false;
      }
      return true;
    }
    return false;
  }

  private boolean canDropRight()
  {
    int col = isLookingLeft() ? bounds[0] / 3840 - 1 : bounds[2] / 3840 + 1;
    int topRow = bounds[1] / 3840, bottomRow = bounds[3] / 3840, tile = 0;
    for( int row = topRow; row <= bottomRow; row++ )
    {
      tile = Game.tileAtCell( col, row );
      if( tile < 20 || tile == 24 )
        return false;
    }
    return true;
  }

  private static boolean isSafeTile( int tile )
  {
    if( tile == 20 || tile == 29 )
      return true;
    return false;
  }

  private boolean tryShiftSidewaysStep()
  {
    int leftCol = bounds[0] / 3840, rightCol = bounds[2] / 3840;
    int topRow = bounds[1] / 3840, bottomRow = bounds[3] / 3840;
    if( leftCol != rightCol )
    {
      for( int row = topRow; row <= bottomRow; row++ )
      {
        if( !isSafeTile( Game.tileAtCell( leftCol - 1, row ) )
            || !isSafeTile( Game.tileAtCell( rightCol + 1, row ) ) )
          return false;
      }
    }
    else
    {
      // When the box fits in one column, a one-column shift left is tried first, then the original
      // column if that fails.
      int shiftedLeftCol = leftCol - 1;
      boolean fits = true;
      for( int row = topRow; row <= bottomRow; row++ )
      {
        if( !isSafeTile( Game.tileAtCell( shiftedLeftCol - 1, row ) )
            || !isSafeTile( Game.tileAtCell( rightCol + 1, row ) ) )
          fits = false;
        if( !fits )
          break;
      }
      if( !fits )
      {
        shiftedLeftCol++;
        rightCol++;
        for( int row = topRow; row <= bottomRow; row++ )
        {
          if( !isSafeTile( Game.tileAtCell( shiftedLeftCol - 1, row ) )
              || !isSafeTile( Game.tileAtCell( rightCol + 1, row ) ) )
            return false;
        }
      }
    }
    // The x is set from rightCol, which the single-column retry has already incremented.
    setPosX( rightCol * 15 * 256 );
    return true;
  }

  private boolean tryPlaceOnFirstMatch( int[] cells, boolean alignY,
      boolean applyX, boolean applyY )
  {
    // The first entry after the count is skipped because it is the starting cell.
    for( int n = 2; n <= cells[0]; n++ )
    {
      int col = cells[n] >> 16, row = cells[n] & 0xffff;
      int tile = Game.tileAtCell( col, row );
      if( tile >= 9 )
      {
        int cellX = col * 15, cellY = row * 15;
        int newX;
        int newY;
        if( isPointTile( tile ) && !alignY )
        {
          // Point tiles snap to the cell centre, 7 pixels in, unless alignY is requested.
          newX = cellX + 7;
          newY = cellY + 7;
        }
        else
        {
          // Otherwise the box edge is pushed against the cell side opposite the motion, keeping
          // the offset between position and box edge.
          newX = this.speedX < 0 ? cellX + 15 - 2 + ( this.posX - bounds[0] >> 8 )
              : cellX + 1 + ( this.posX - bounds[2] >> 8 );
          if( alignY )
            newY = this.speedY < 0 ? cellY + 15 - 2 + ( this.posY - bounds[1] >> 8 )
                : cellY + 1 + ( this.posY - bounds[3] >> 8 );
          else
            newY = cellY + 1 + ( this.posY - bounds[3] >> 8 );
        }
        if( applyX )
          setPosX( newX << 8 );
        if( applyY )
          setPosY( newY << 8 );
        return true;
      }
    }
    return false;
  }

  private int centerTile, headTile, leftTile, rightTile, sideTile;

  private int attackPhase;

  private boolean facingLeft;
}
